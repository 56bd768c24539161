package com.norvinor.translate.util;

public class HtmlEntityUtils {

    public static String decodeHtmlEntities(String content)
    {
        // Fast path: decoding only runs when some ';' has "&#" seven and six characters before it,
        // so exactly five characters between, e.g. "&#12345;".
        if (!containsEntityEnd(content))
            return content;

        StringBuffer sb = new StringBuffer();
        // The limit -1 keeps a trailing empty part, so every ';' but the entities' own is put back.
        String[] entities = content.split(";", -1);

        for (int i=0; i<entities.length; i++)
        {
            int start = entities[i].lastIndexOf("&#");
            // Only "&#" followed by decimal digits and closed by a ';' is an entity.
            if (HtmlEntityUtils.hasNumericEntity(entities[i]) && i < entities.length - 1
                    && entities[i].substring(start + 2).matches("[0-9]{1,9}")) {
                sb.append(entities[i].substring(0, start));
                sb.append((char)Integer.parseInt(
                        entities[i].substring(
                                start+2
                        )
                ));
            } else {
                sb.append(entities[i]);
                if (i < entities.length - 1) {
                    sb.append(';');
                }
            }
        }
        return sb.toString();
    }

    public static boolean isNullOrEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    private static boolean hasNumericEntity(String str) {
        // If "&#" exists, just assume that is an entity
        for (int i=0; i < str.length(); i++) {
            if (str.charAt(i) == '&') {
                if (i + 1 < str.length() && str.charAt(i+1) == '#')
                    return true;
            }
        }
        return false;
    }

    private static boolean containsEntityEnd(String content)
    {
        for (int n=0;n<content.length(); n++)
            if (content.charAt(n) == ';')
                if (n >= 7 && content.charAt(n-6) == '#' && content.charAt(n-7) == '&')
                    return true;
        return false;
    }
}
