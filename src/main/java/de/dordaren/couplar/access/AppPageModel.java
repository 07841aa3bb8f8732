package de.dordaren.couplar.access;

/**
 * Gson form of a getMobilePageData answer: {"content":{"title","text","email","subject"}}.
 * Missing fields stay null.
 */
public class AppPageModel {

    private Content content;

    public Content getContent() {
        return content;
    }

    /**
     * Sent back to the page as JSON, so every field, the title too, is carried along.
     */
    public static class Content {
        private String title;
        private String text;
        private String email;
        private String subject;

        public String getText() {
            return text;
        }

        public String getEmail() {
            return email;
        }

        public String getSubject() {
            return subject;
        }
    }
}
