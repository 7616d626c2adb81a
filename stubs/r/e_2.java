/*
 * Replacement for the dialog data of the update-dialog library the app was
 * built with (an obfuscated class): a() creates it; f sets the download url,
 * g the title and e the text.
 */
package r;

public class e_2 {

    String downloadUrl;
    String title = "";
    String content = "";

    private e_2() {
    }

    public static e_2 a() {
        return new e_2();
    }

    public e_2 f(String downloadUrl) {
        this.downloadUrl = downloadUrl;
        return this;
    }

    public e_2 g(String title) {
        this.title = title;
        return this;
    }

    public e_2 e(String content) {
        this.content = content;
        return this;
    }
}
