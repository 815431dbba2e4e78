package uts.sdk.modules.utsSaveImage

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.toDeferred

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBitmapFactory

import uts.sdk.modules.ExampleApp

import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class SaveImageTest {
	/**
	 * Robolectric makes a fresh application for each test, and ExampleApp.onCreate has already
	 * passed it to UTSAndroid.init.
	 */
	private val app = RuntimeEnvironment.getApplication()

	@Test
	fun savesTheImageAsJpegIntoTheGallery() {
		val file = File(app.cacheDir, "source.png")
		file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
		assertTrue(saveImageToAlbumByJs(file.path, "saved.jpg"))

		val columns = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING, MediaStore.MediaColumns.MIME_TYPE)
		// The row is found by display name, and columns come back in the order of the array above:
		// index 1 is the relative path, 2 the pending flag and 3 the MIME type.
		app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, "_display_name=?", arrayOf("saved.jpg"), null)!!.use {
			assertTrue(it.moveToFirst())
			assertEquals("Pictures/SavedImages", it.getString(1))
			assertEquals(0, it.getInt(2))
			assertEquals("image/jpeg", it.getString(3))
			val saved = app.contentResolver.openInputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, it.getLong(0)))!!.use { it.readBytes() }
			// The first two bytes are the JPEG start-of-image marker, so the PNG source was
			// re-encoded, and decoding it back keeps the 8-pixel width.
			assertEquals(0xFF.toByte(), saved[0])
			assertEquals(0xD8.toByte(), saved[1])
			assertEquals(8, BitmapFactory.decodeByteArray(saved, 0, saved.size).width)
		}
	}

	@Test
	fun anUndecodableFileIsNotSavedAndLeavesNoEntry() {
		// Robolectric's bitmap decoder otherwise makes up a bitmap for any data; a real one gives null.
		ShadowBitmapFactory.setAllowInvalidImageData(false)
		val file = File(app.cacheDir, "broken.png").apply { writeText("not an image") }
		assertFalse(saveImageToAlbum(file.path, "broken.jpg"))
		app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_display_name=?", arrayOf("broken.jpg"), null)!!.use { assertEquals(0, it.count) }
	}

	@Test
	fun withoutAnAppContextNothingIsSaved() {
		// Clears the private context field by reflection, as if the runtime had never started; the
		// next test's application start calls UTSAndroid.init, which sets it again.
		UTSAndroid::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(null, null)
		assertFalse(saveImageToAlbum("/no/such.png", "none.jpg"))
		assertTrue(shadowOf(app.contentResolver).insertStatements.isEmpty())
	}

	@Test
	fun pickResolvesThePickedImage() {
		val host = Robolectric.buildActivity(UTSAndroid.HostActivity::class.java).setup().get()
		// The call returns before any result exists, as the isCompleted check below shows; the
		// result only settles once the activity gets one back.
		val picked = runBlocking { openPhotoPickerByJs() }
		val started = shadowOf(host).nextStartedActivityForResult
		assertEquals(MediaStore.ACTION_PICK_IMAGES, started.intent.action)
		assertEquals("image/*", started.intent.type)
		assertFalse(picked.isCompleted)
		// receiveResult runs HostActivity.onActivityResult, which passes the result to every
		// callback registered with UTSAndroid; this settles the pending result with the URI
		// string.
		shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/picked/3")))
		assertEquals("content://media/picked/3", picked.getCompleted())
	}

	@Test
	fun pickResolvesNullWhenCancelledOrWithoutActivity() {
		// No HostActivity exists yet, so there is no uni activity and the promise is already
		// resolved with null; getCompleted throws on a result that is still pending.
		assertNull(openPhotoPicker().toDeferred().getCompleted())
		val host = Robolectric.buildActivity(UTSAndroid.HostActivity::class.java).setup().get()
		val cancelled = openPhotoPicker()
		shadowOf(host).receiveResult(shadowOf(host).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
		assertNull(cancelled.toDeferred().getCompleted())
	}
}
