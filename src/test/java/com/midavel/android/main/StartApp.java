package com.midavel.android.main;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.midavel.stub.CardWebsite;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;

/**
 * The app in its host, run by name (mvn -q test -Dtest=StartApp): NFC on, MainActivity launched,
 * the stand-in card tapped once; the stand-in card website answers the app's query.
 * Prints the card title and leaves target/screen.png.
 */
public class StartApp extends AppScreen {
	@Test
	public void run() throws Exception {
		CardWebsite.start();
		tapCard();
		System.out.println(text(R.id.textView1));
		awaitQuery();
		System.out.println(list(R.id.gridview2).getAdapter().getCount() + " records on Tab 2");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
