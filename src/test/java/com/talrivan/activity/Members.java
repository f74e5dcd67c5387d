package com.talrivan.activity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/** What other members' apps do for the profile and photo tests: upload header photos (as UploadPhotos posts them). */
final class Members {

	private Members() {
	}

	/** Host.waitFor (MemberListTest uses it under this name). */
	static boolean waitFor(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
		return com.talrivan.Host.waitFor(condition, millis);
	}

	/** A small JPEG of one colour, 40 x 30. */
	static byte[] jpeg(int rgb) throws IOException {
		return jpeg(rgb, 40, 30);
	}

	static byte[] jpeg(int rgb, int width, int height) throws IOException {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	/** Host.otherApp for use in conditions: the reply, or "" when the server cannot be reached. */
	static String server(String form) {
		try {
			return com.talrivan.Host.otherApp(form);
		} catch (IOException e) {
			return "";
		}
	}

	/** The change requests the server holds for name: {type, value}. */
	static java.util.List<String[]> changeRequests(String name) {
		java.util.Map<String, Object> users = org.robolectric.util.ReflectionHelpers.getField(com.talrivan.Host.backend.im, "users");
		return org.robolectric.util.ReflectionHelpers.getField(users.get(name), "changeRequests");
	}

	/** Sets a face picture for name, as the status dialog of that member's app does. */
	static void uploadFace(String name) throws IOException {
		com.talrivan.Host.otherApp("action=updateOnlineStatus&username=" + name + "&password=secret1&status=0&userface="
				+ java.net.URLEncoder.encode(java.util.Base64.getEncoder().encodeToString(jpeg(0xCC6633)), StandardCharsets.UTF_8));
	}

	/** Uploads header photos into the slots 1..n of name (the multipart form of UploadPhotos). */
	static void uploadHeaders(String name, int n) throws IOException {
		String boundary = "----b" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		part(body, boundary, "username", null, name.getBytes(StandardCharsets.UTF_8));
		for (int i = 1; i <= n; i++) {
			part(body, boundary, "filename" + i, null, ("header" + i + ".jpg").getBytes(StandardCharsets.UTF_8));
			part(body, boundary, "uploadedfile" + i, "header" + i + ".jpg", jpeg(0x3366CC * i));
		}
		body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
		HttpURLConnection c = (HttpURLConnection) new URL("http://www.photoshare.example/uploader/upload.php").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toByteArray());
		}
		c.getInputStream().readAllBytes();
	}

	private static void part(ByteArrayOutputStream body, String boundary, String name, String file, byte[] data) throws IOException {
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
				+ (file == null ? "" : "; filename=\"" + file + "\"") + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		body.write(data);
		body.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
	}
}
