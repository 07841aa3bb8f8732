/*
 * Builds the request for the image endpoint. Bucket and key name the stored image, and Edits
 * carries a grayscale flag and a Resize holding a fit mode string. There are only setters, so the
 * values leave the object only when it is serialized.
 */
package de.dordaren.couplarsdk.models;

/**
 * Request of the image endpoint, sent Base64-encoded as JSON (see FileApiHelper.generateImageUrl).
 */
public class FileApiJsonModel {

    private String bucket;
    private String key;
    private Edits edits;

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setEdits(Edits edits) {
        this.edits = edits;
    }

    /**
     * Edits and Resize are inner classes, not static ones, so each needs an enclosing instance:
     * model.new Edits(), then edits.new Resize().
     */
    public class Edits {

        private boolean grayscale;
        private Resize resize;

        public void setGrayscale(boolean grayscale) {
            this.grayscale = grayscale;
        }

        public void setResize(Resize resize) {
            this.resize = resize;
        }

        public class Resize {

            private String fit;

            public void setFit(String fit) {
                this.fit = fit;
            }
        }
    }
}
