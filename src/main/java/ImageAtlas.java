/*
 * Loads images listed in a table of file, frame count and orientation, and stores each one in
 * GameCanvas.atlases at its table index after FrameAtlas.split divides it. Group lists decide
 * which indices a call loads, and loaded slots are skipped, so repeated calls only fill gaps. Each
 * instance holds one image and its name, draws it whole with optional mirroring, and can pass both
 * to another instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class ImageAtlas {

    /**
     * Put before each file name from imageTable to form the resource path.
     */
    public static String pathPrefix;

    // {file, frame count, "h" or "v"}
    public static String[][] imageTable;

    /**
     * Each row lists the imageTable indices of one group, and an index may appear in several rows.
     */
    public static short[][] groupIndices;

    private Image image;
    private String imageName;

    // Loads each image of the group that is not loaded yet; a_loose adds the images no group lists.
    public static void loadAtlas(byte a_group, boolean a_loose) {
        for (int i = 0; i < imageTable.length; i++) {
            boolean listed = false;
            boolean wanted = false;

            for (int g = 0; g < groupIndices.length; g++) {
                for (int j = 0; j < groupIndices[g].length; j++) {
                    if (groupIndices[g][j] == i) {
                        listed = true;
                        wanted |= (g == a_group);
                    }
                }
            }
            // For example, an index listed only in group 2 is skipped when loading group 1, even
            // with a_loose set.
            if (GameCanvas.atlases[i] != null || !(wanted || (a_loose && !listed))) {
                continue;
            }
            try {
                ImageAtlas atlas = new ImageAtlas();
                atlas.image = Image.createImage(pathPrefix + imageTable[i][0]);
                atlas.imageName = imageTable[i][0];
                GameCanvas.atlases[i] = FrameAtlas.split(atlas, Byte.parseByte(imageTable[i][1]), imageTable[i][2]);
            } catch (Exception e) {
                GameCanvas.log("ERROR: failed to load image " + imageTable[i][0] + ": " + e);
            }
        }
    }

    public void release() {
        image = null;
    }

    // Draws the whole image; a_flip 1 mirrors it left-right, 2 top-bottom.
    public void draw(Graphics a_g, int a_x, int a_y, int a_anchor, int a_flip, int a_index) {
        // After release, drawing does nothing.
        if (image == null) {
            return;
        }
        if (a_flip == 0) {
            a_g.drawImage(image, a_x, a_y, a_anchor);
        } else {
            a_g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                    a_flip == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_MIRROR_ROT180, a_x, a_y, a_anchor);
        }
    }

    public int getWidth(int a_index) {
        return image.getWidth();
    }

    public int getHeight(int a_index) {
        return image.getHeight();
    }

    public int getHeight() {
        return getHeight(0);
    }

    public void setup(ImageAtlas a_target) {
        a_target.image = image;
        a_target.imageName = imageName;
    }

    public String getImageName() {
        return imageName;
    }
}
