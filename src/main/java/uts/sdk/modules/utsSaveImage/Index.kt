/*
 * Saves a local image file into the shared MediaStore image collection as a JPEG, and opens the
 * system picker to return a chosen image URI through a promise. Saving inserts the MediaStore row
 * first, then decodes the file and re-encodes it into the row's output stream. On Android Q and
 * later the row stays pending until the write finishes and is then published, and any failure
 * deletes the row. Picking registers an activity-result listener before starting the picker
 * intent, so the result, a cancel or a launch failure all resolve the promise. The ByJs functions
 * pass their arguments straight through for the JS side.
 */
package uts.sdk.modules.utsSaveImage

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.provider.MediaStore

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.and
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toDeferred

import kotlinx.coroutines.Deferred

import java.io.IOException

/**
 * 将本地图片文件保存到系统相册
 * @param filePath 图片文件的完整路径
 * @param fileName 保存到相册的文件名
 * @returns 是否保存成功
 */
fun saveImageToAlbum(filePath: String, fileName: String): Boolean {
  // Without an application context nothing is inserted and false is returned.
  val context = UTSAndroid.getAppContext() ?: return false
  val contentResolver = context.getContentResolver()

  val contentValues = ContentValues()
  contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
  contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")

  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/SavedImages")
    // Marks the row pending so it is not exposed half-written; the flag is cleared only after a
    // successful write.
    contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1)
  }

  val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues) ?: return false

  try {
    // decodeFile gives null for a missing or undecodable file, which leads to the else branch
    // below; any input format is re-encoded as JPEG at quality 100 to match the MIME type set
    // above.
    val bitmap = BitmapFactory.decodeFile(filePath)
    val outputStream = contentResolver.openOutputStream(uri)
    if (outputStream != null && bitmap != null) {
      if (!outputStream.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }) throw IOException("image not written")
    } else {
      // If only the stream opened, it is closed before throwing so that the catch block can delete
      // the row.
      outputStream?.close()
      throw IOException("image not decoded or output not opened")
    }

    // Publishes the row; after the clear, only the pending flag is sent in this update.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      contentValues.clear()
      contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
      contentResolver.update(uri, contentValues, null, null)
    }
    return true
  } catch (e: Throwable) {
    console.error(e)
    // Nothing complete was written, so the entry is removed rather than left empty or pending.
    contentResolver.delete(uri, null, null)
    return false
  }
}

/**
 * 打开系统相册选择图片，返回图片的 URI
 * @returns 图片 URI 字符串，未选择返回 null
 */
fun openPhotoPicker(): UTSPromise<String?> {
  return UTSPromise(fun(resolve, _) {
    // With no activity to start the picker from, the promise resolves to null at once.
    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
      resolve(null)
      return
    }

    val PICK_REQUEST_CODE = 8899

    // 监听 onActivityResult
    UTSAndroid.onAppActivityResult { requestCode, resultCode, intent ->
      if (numberEquals(requestCode and 0xffff, PICK_REQUEST_CODE and 0xffff)) {
        // A cancel, a missing intent or an intent without data all resolve to null.
        if (numberEquals(resultCode, Activity.RESULT_OK) && intent != null) {
          val uri = intent.data
          if (uri != null) {
            resolve(uri.toString())
          } else {
            resolve(null)
          }
        } else {
          resolve(null)
        }
      }
    }

    try {
      // Android 13+ 使用 ACTION_PICK_IMAGES
      val intent: Intent
      // The Q branch and the older branch build the same ACTION_PICK intent.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        intent = Intent(MediaStore.ACTION_PICK_IMAGES)
        intent.setType("image/*")
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
      } else {
        intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
      }

      // The listener is registered before this call, so the result is not missed.
      activity.startActivityForResult(intent, PICK_REQUEST_CODE)
    } catch (e: Throwable) {
      // On any Android version, a failed first launch retries with the plain ACTION_PICK intent.
      console.error("[uts-save-image] openPhotoPicker main intent error: " + e + ", fallback to ACTION_PICK")
      // 回退方案
      try {
        val fallbackIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        fallbackIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        activity.startActivityForResult(fallbackIntent, PICK_REQUEST_CODE)
      } catch (e2: Throwable) {
        console.error("[uts-save-image] openPhotoPicker fallback error: " + e2)
        // If both launches fail, the promise resolves to null rather than rejecting.
        resolve(null)
      }
    }
  })
}

// ==================== By JS 后缀函数（供 uni-app x JS 端调用） ====================

fun saveImageToAlbumByJs(filePath: String, fileName: String): Boolean {
  return saveImageToAlbum(filePath, fileName)
}

suspend fun openPhotoPickerByJs(): Deferred<String?> {
  return openPhotoPicker().toDeferred()
}
