package com.norvinor.translate.util;

public class HtmlEntityUtils {

    public static String decodeHtmlEntities(String content)
    {
        // Fast path: decoding only runs when some ';' has "&#" seven and six characters before it,
        // so exactly five characters between, e.g. "&#12345;".
        if (!containsEntityEnd(content))
            return content;

        StringBuffer sb = new StringBuffer();
        // Splitting drops every ';' from the output, including ones that close no entity.
        String[] entities = content.split(";");

        for (int i=0; i<entities.length; i++)
        {

            if (HtmlEntityUtils.hasNumericEntity(entities[i])) {
                sb.append(entities[i].substring(0, entities[i].indexOf("&")));
                // Everything after the first '#' must be decimal digits, or parseInt throws
                // NumberFormatException.
                sb.append((char)Integer.parseInt(
                        entities[i].substring(
                                entities[i].indexOf("#")+1
                        )
                ));
            } else {
                sb.append(entities[i]);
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
