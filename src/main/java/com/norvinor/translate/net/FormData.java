/*
 * Collects named text fields and file parts for a multipart request in two insertion-ordered maps.
 * Both adders return this, so calls can chain. Adding the same name twice replaces the earlier
 * value but keeps its first position.
 */
package com.norvinor.translate.net;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fields and files of a multipart/form-data request, in the order they were added.
 */
public class FormData {
    public static class FilePart {
        public final File file;
        public final String contentType;

        FilePart(File file, String contentType) {
            this.file = file;
            this.contentType = contentType;
        }
    }

    /**
     * The getters return these live maps, so changes made through them show in this object.
     */
    private final Map<String, String> fields = new LinkedHashMap<>();
    private final Map<String, FilePart> files = new LinkedHashMap<>();

    public FormData addField(String name, String value) {
        fields.put(name, value);
        return this;
    }

    public FormData addFile(String name, File file, String contentType) {
        files.put(name, new FilePart(file, contentType));
        return this;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public Map<String, FilePart> getFiles() {
        return files;
    }
}
