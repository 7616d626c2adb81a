/*
 * Stand-in for the download task of the file-download library the app was built
 * with (an obfuscated class). A finished download: its tag, its folder and its
 * file name.
 */
package y1;

public interface a_2 {
    Object getTag();

    String getPath();

    String getFilename();
}
