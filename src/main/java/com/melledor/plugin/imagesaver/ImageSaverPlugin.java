/*
 * Saves a base64 image sent from the web layer into the device's shared image collection.
 * saveImage checks the photos permission alias and saves at once when it is granted; otherwise it
 * requests the permission, and photoPermissionsCallback resumes the same call. Both paths strip a
 * PNG or JPEG data-URL prefix, pass the base64 to savePhoto and resolve with a success flag, and
 * only the callback path adds an error message.
 */
package com.melledor.plugin.imagesaver;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.OutputStream;

@CapacitorPlugin(
    name = "ImageSaver",
    permissions = {
        @Permission(alias = ImageSaverPlugin.PHOTOS, strings = { Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE })
    }
)
public class ImageSaverPlugin extends Plugin {

  // Alias that ties the read and write external storage permissions declared in the annotation to
  // the permission checks and requests.
  static final String PHOTOS = "photos";

  @PluginMethod
  public void saveImage(PluginCall call) {
    String imageData = call.getString("data");
    if (getPermissionState(PHOTOS) != PermissionState.GRANTED) {
      requestPermissionForAlias(PHOTOS, call, "photoPermissionsCallback");
    } else {
      // Only these two exact prefixes are removed, so "data:image/jpeg;base64,AAAA" becomes
      // "AAAA", while other data-URL types pass through unchanged.
      String base64 = imageData.replace("data:image/png;base64,", "");
      base64 = base64.replace("data:image/jpeg;base64,", "");
      boolean saved = savePhoto(base64);
      JSObject resultObject = new JSObject();
      resultObject.put("success", saved);
      call.resolve(resultObject);
    }
  }

  private boolean savePhoto(String imageData) {
    OutputStream fos = null;
    Uri imageUri;
    try {
      byte[] imageDataBytes = Base64.decode(imageData, Base64.DEFAULT);
      // decodeByteArray yields null for bytes that are not a decodable image, and that is reported
      // as failure before any media entry is created.
      Bitmap bmp = BitmapFactory.decodeByteArray(imageDataBytes, 0, imageDataBytes.length);
      if (bmp == null) {
        return false;
      }
      ContentResolver resolver = getContext().getContentResolver();
      ContentValues contentValues = new ContentValues();
      // The millisecond timestamp keeps names distinct across saves, and the image is always
      // written as PNG whatever the input format was.
      contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, "imageSaver_" + System.currentTimeMillis() + ".png");
      contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
      imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
      fos = resolver.openOutputStream(imageUri);
      if (fos != null) {
        bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
      }
      fos.flush();
      fos.close();
    } catch (Exception e) {
      return false;
    } finally {
      try {
        if (fos != null) {
          fos.close();
        }
      } catch (Exception e) {
        return false;
      }
    }
    // Asks the media scanner to index the new entry so that galleries show it.
    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    intent.setData(imageUri);
    getContext().sendBroadcast(intent);
    return true;
  }

  @PermissionCallback
  private void photoPermissionsCallback(PluginCall call) {
    JSObject ret = new JSObject();
    if (getPermissionState(PHOTOS) == PermissionState.GRANTED) {
      String imageData = call.getString("data").replace("data:image/png;base64,", "")
          .replace("data:image/jpeg;base64,", "");
      boolean saved = savePhoto(imageData);
      ret.put("success", saved);
      if (!saved) {
        ret.put("error", "Save photo failed.");
      }
    } else {
      ret.put("success", false);
      ret.put("error", "No permission.");
    }
    call.resolve(ret);
  }
}
