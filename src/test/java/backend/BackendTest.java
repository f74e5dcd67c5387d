package backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.talrivan.controller.XMLParsingDOM;

/** The backend replacement's rules, read with the app's own parser, requests in proxy form. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

	private Backend backend;

	@Before
	public void setUp() throws IOException {
		backend = Backend.start(0);
		backend.setAsProxy();
	}

	@After
	public void tearDown() {
		backend.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private static HttpURLConnection open(String url) throws IOException {
		return (HttpURLConnection) new URL(url).openConnection();
	}

	private static byte[] post(String url, String type, byte[] body) throws IOException {
		HttpURLConnection c = open(url);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", type);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body);
		}
		return c.getInputStream().readAllBytes();
	}

	/** One im.do call as the app makes it; the value of tag in the reply. */
	private static String call(String tag, String form) throws IOException {
		byte[] reply = post("http://www.im-service.example/im.do", "application/x-www-form-urlencoded;charset=UTF-8",
				form.getBytes(StandardCharsets.UTF_8));
		return new XMLParsingDOM().parseXML(new ByteArrayInputStream(reply)).get(tag);
	}

	private static void signUp(String name) throws IOException {
		assertEquals("1", call("signUpUser", "action=signUpUser&username=" + name + "&password=secret1&email=" + name
				+ "@mail.example&sex=Male&birthDay=3&birthMonth=4&birthYear=1985"));
	}

	/** UploadPhotos' form: username plus filename1/uploadedfile1 for the centre header photo. */
	private static void uploadHeader(String name, int width, int height) throws IOException {
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String b = "----h8";
		body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"username\"\r\n\r\n" + name + "\r\n--" + b
				+ "\r\nContent-Disposition: form-data; name=\"uploadedfile1\"; filename=\"a.jpg\"\r\n"
				+ "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		body.write(jpg.toByteArray());
		body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
		post("http://www.im-service.example/uploader/upload.php", "multipart/form-data; boundary=" + b, body.toByteArray());
	}

	@Test
	public void headerImageIsServedScaledOnlyOnceUploaded() throws IOException {
		signUp("carol1");
		String url = "http://img.example/uploader/image.php?width=40&height=30&image=/users/headerimg/carol1/header_center.jpg";
		assertEquals(404, open(url).getResponseCode());

		uploadHeader("carol1", 200, 100);
		BufferedImage img = ImageIO.read(open(url).getInputStream());
		assertEquals(40, img.getWidth());
		assertEquals(30, img.getHeight());
		assertEquals("1", call("newphoto", "action=getNoOfPhotos&username=carol1&password=secret1&fusername=carol1"));
	}

	@Test
	public void newEmailNeedsHeaderPhotoAndNoUnreadOneWhileRepliesPass() throws IOException {
		signUp("dave01");
		signUp("erin01");
		String dave = "username=dave01&password=secret1&";
		String toErin = "action=composeEmail&" + dave + "to=erin01&subject=Hi&msg=Hello";
		assertEquals("-3", call("composeEmail", toErin));

		uploadHeader("dave01", 20, 20);
		String subject = call("composeEmail", toErin);
		assertTrue(Integer.parseInt(subject) > 0);
		assertEquals("2", call("newmsg", "action=checkNoUnreadMessage&" + dave + "fusername=erin01"));
		assertEquals("-4", call("composeEmail", toErin));
		assertEquals("-99", call("composeEmail", toErin + "&subjectid=" + subject));

		assertEquals("1", call("updateEmail", "action=updateEmailToRead&username=erin01&password=secret1&subjectid=" + subject));
		assertEquals("1", call("newmsg", "action=checkNoUnreadMessage&" + dave + "fusername=erin01"));
		assertEquals("false", call("authentication", "action=getEmailList&username=erin01&password=wrong"));
	}
}
