/*
 * Holds the log tag, the package name and the SQL table names, column names and column type
 * clauses for two payload tables. The tables are the main payload table, which has a unique hash
 * column, and an error payload table, which has no hash column.
 */
package com.teltevik.analytics;

public class Constants {
	/**
	 * Read from this class's own package when the class loads, so the value always matches the
	 * package it is declared in.
	 */
	public static final String PACKAGE_NAME = Constants.class.getPackage()
			.getName();
	
	public static final String TAG = "TeltevikAnalytics";

	public class Permission {
		public static final String READ_PHONE_STATE = android.Manifest.permission.READ_PHONE_STATE;
	}

	public static class Database {
		public static final int VERSION = 4;

		public static class PayloadTable {
			public static final String NAME = "payload_table";

			public static class Fields {
				public static class Id {
					public static final String NAME = "id";
					public static final String TYPE = "INTEGER PRIMARY KEY AUTOINCREMENT";
				}

				public static class Payload {
					public static final String NAME = "payload";
					/**
					 * The TYPE values are SQL type clauses that go after a column name when a
					 * table is defined.
					 */
					public static final String TYPE = " TEXT";
				}

				public static class PayloadHash {
					public static final String NAME = "payload_hash";
					/**
					 * Under SQL rules, UNIQUE makes the table reject a second row with the same
					 * hash value, so each payload_hash can be stored only once.
					 */
					public static final String TYPE = " INTEGER UNIQUE";
				}
			}

			/**
			 * Lists the column names in declaration order: id, payload, payload_hash.
			 */
			public static final String[] FIELD_NAMES = { Fields.Id.NAME,
					Fields.Payload.NAME, Fields.PayloadHash.NAME };
		}

		/**
		 * Same layout as PayloadTable but without the hash column, so error payloads have no
		 * uniqueness constraint.
		 */
		public static class ErrorsPayloadTable {
			public static final String NAME = "errors_payload_table";

			public static class Fields {
				public static class Id {
					public static final String NAME = "id";
					public static final String TYPE = "INTEGER PRIMARY KEY AUTOINCREMENT";
				}

				public static class Payload {
					public static final String NAME = "payload";
					public static final String TYPE = " TEXT";
				}
			}

			public static final String[] FIELD_NAMES = {
					Fields.Id.NAME, 
					Fields.Payload.NAME };
		}
	}
}
