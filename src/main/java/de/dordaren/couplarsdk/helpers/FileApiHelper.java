/*
 * Builds download URLs for file paths. generateUrl uses isFileImage to send image paths to
 * generateImageUrl, which Base64-encodes a Gson JSON request into the last URL segment, and all
 * other paths to generateFileUrl, which appends the path unchanged.
 */
package de.dordaren.couplarsdk.helpers;

import android.util.Base64;

import com.google.gson.Gson;

import de.dordaren.couplarsdk.models.FileApiJsonModel;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

public class FileApiHelper {

    private static String COVER_VALUE = "cover";
    private static String IMAGE_PATH = "images";
    /**
     * Entries are lowercase with no dot, and isFileImage lowercases before lookup, so "a.JPG"
     * matches.
     */
    static List<String> coupleImageExtensionsList = Arrays.asList("png", "jpeg", "jpg", "webp");

    public static String generateUrl(String filePath){
        if (isFileImage(filePath)){
            return generateImageUrl(filePath);

        }
        else return generateFileUrl(filePath);
    }

    public static String generateFileUrl(String filePath){
        return "https://cdn.example/"+"prod"+"/"+filePath;
    }

    public static String generateImageUrl(String filePath){

        FileApiJsonModel fileApiJsonModel = new FileApiJsonModel();
        fileApiJsonModel.setBucket("YOUR_IMAGE_BUCKET");
        fileApiJsonModel.setKey(filePath);
        FileApiJsonModel.Edits edits = fileApiJsonModel.new Edits();
        edits.setGrayscale(false);
        FileApiJsonModel.Edits.Resize resizeObj = edits.new Resize();
        resizeObj.setFit(COVER_VALUE);
        edits.setResize(resizeObj);
        fileApiJsonModel.setEdits(edits);
        Gson gson = new Gson();
        // Gson serializes the model with resize fit "cover" and grayscale off. The Base64 of that
        // JSON, on one line and URL-safe, becomes the last URL segment.
        String jsonString = gson.toJson(fileApiJsonModel);
        return "https://cdn.example/"+IMAGE_PATH+"/"+btoa(jsonString);
    }

    /**
     * Yields null if UTF-8 is unsupported, after printing the stack trace.
     */
    public static String btoa(String data){
        String base64 = null;
        try {
            byte[] bytes = data.getBytes("UTF-8");
            base64 = Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return base64;
    }

    public static boolean isFileImage(String filePath){

        // A path with no dot gives one part, the whole path, so "readme" is tested as the
        // extension and fails; "." splits into zero parts and reaches the false below.
        String[] parts = filePath.split("\\.");
        String extension;
        if(parts.length != 0) {
            extension = parts[parts.length-1];
            return coupleImageExtensionsList.contains(extension.toLowerCase());
        }


        return false;
    }

    /**
     * Unlike isFileImage, keeps the dot: "a.png" gives ".png", while "readme" or ".hidden" give ""
     * because the index must be above zero.
     */
    public static String getFileExtension(String filename) {
        String extension = "";

        int i = filename.lastIndexOf(".");
        if (i > 0) {
            extension = filename.substring(i);
        }

        return extension;
    }
}
