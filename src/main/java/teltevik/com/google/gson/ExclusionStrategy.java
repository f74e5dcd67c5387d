package teltevik.com.google.gson;

import com.google.gson.FieldAttributes;

/**
 * A strategy definition that the Gson framework uses to determine whether or not a specific
 * field or class should be included in serialization or deserialization.
 */
public interface ExclusionStrategy {

  /**
   * Returns {@code true} if the field should be ignored; otherwise {@code false}.
   */
  public boolean shouldSkipField(FieldAttributes f);

  /**
   * Returns {@code true} if the class should be ignored; otherwise {@code false}.
   */
  public boolean shouldSkipClass(Class<?> clazz);
}
