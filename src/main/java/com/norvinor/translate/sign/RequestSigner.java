/*
 * Builds a lowercase request signature from TranslateParams and FormData, or returns an empty
 * string when either is null. It joins these parts in order: the app id, the lowercase file hash
 * of the "image" part when there is one, the salt, cuid and mac fields, and the app secret. The
 * joined string is then hashed with FileUtils.md5Hex.
 */
package com.norvinor.translate.sign;

import com.norvinor.translate.model.TranslateParams;
import com.norvinor.translate.net.FormData;
import com.norvinor.translate.util.FileUtils;

import java.io.File;
import java.util.Map;

public class RequestSigner {

    public static String buildSignature(TranslateParams params, FormData formData) {
        if (params == null || formData == null)
            return "";
        Map<String, String> fields = formData.getFields();
        Map<String, FormData.FilePart> files = formData.getFiles();
        String textSign = params.getAppId();
        if (files.containsKey("image")) {
            File imageFile = files.get("image").file;
            textSign += FileUtils.md5File(imageFile).toLowerCase();
        }
        // A field missing from the form joins the string as the text "null".
        String sign = FileUtils.md5Hex(
                textSign + fields.get("salt") + fields.get("cuid") + fields.get("mac") + params.getAppSecret()
        ).toLowerCase();
        return sign;
    }
}
