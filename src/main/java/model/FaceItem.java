package model;

/** One saved face in the gallery: the PNG's path and the title shown under it. */
public class FaceItem {

    private final String imagePath;
    private final String title;

    public FaceItem(String imagePath, String title) {
        this.imagePath = imagePath;
        this.title = title;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getTitle() {
        return title;
    }
}
