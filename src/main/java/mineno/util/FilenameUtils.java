package mineno.util;

public class FilenameUtils
{
    /**
     * The text after the last dot of the file name that ends the path, or "" where it has none.
     */
    public static String getExtension(final String path)
    {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return (dot < 0) ? "" : name.substring(dot + 1);
    }
}
