package com.talrivan.activity;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.talrivan.Host;
import com.talrivan.R;

/** Job 10: the default face of a friend without a photo tells the friend's gender (a class of its own: the app keeps its lists in statics). */
@RunWith(RobolectricTestRunner.class)
public class FriendFacesTest {

	/** The middle pixel of the face the friend's row shows, once it is there. */
	static int face(FriendList friends, String name) throws InterruptedException {
		ImageView face = (ImageView) Friends.rowView(friends, name).findViewById(R.id.userface);
		assertTrue(Host.waitFor(() -> face.getDrawable() instanceof BitmapDrawable, 30000));
		Bitmap b = ((BitmapDrawable) face.getDrawable()).getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	/**
	 * Friends without a photo of their own show the default face of their gender: a woman's is pink, a man's blue
	 * (at a density where the 48 px faces are scaled).
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "hdpi")
	public void friendsWithoutPhotoShowTheFaceOfTheirGender() throws Exception {
		Host.start();
		Friends.befriend("faceuser1", "faceman1");
		Host.otherApp("action=signUpUser&username=facewoman1&password=secret1&email=fw@mail.example&sex=Female"
				+ "&birthDay=1&birthMonth=1&birthYear=1990");
		Host.otherApp("action=addNewFriendRequest&username=facewoman1&password=secret1&fusername=faceuser1");
		Host.otherApp("action=sendFriendsReqsResponse&username=faceuser1&password=secret1&approve=facewoman1");
		FriendList friends = Friends.shown(Host.login("faceuser1", "secret1"), 2);

		int woman = face(friends, "facewoman1"), man = face(friends, "faceman1");
		assertTrue(Integer.toHexString(woman), Color.red(woman) > Color.blue(woman));
		assertTrue(Integer.toHexString(man), Color.blue(man) > Color.red(man));
	}
}
