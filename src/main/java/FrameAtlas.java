/*
 * Lets one loaded image serve as several frames, each a rectangle {x, y, width, height} in frames.
 * split cuts the image into equal columns or rows to build these rectangles, and draw clips to the
 * chosen rectangle and draws the whole image shifted so only that frame shows. While frames is
 * null, every call falls back to plain ImageAtlas behavior.
 */
import javax.microedition.lcdui.Graphics;

public final class FrameAtlas extends ImageAtlas {

    public final void release()
    {
        super.release();
        frames = null;
    }

    /**
     * flip 1 mirrors the source x within the atlas width and flip 2 the source y, matching where
     * the frame lands in the flipped image; in a 40-pixel atlas a 5-wide frame at x 0 is read from
     * x 35.
     */
    public final void draw(Graphics g, int dst_x, int dst_y, int align, int flip, int index)
    {
        if (frames == null) {
            super.draw(g, dst_x, dst_y, align, flip, index);
            return;
        }
        final int w = getWidth(index);
        final int h = getHeight(index);
        int src_x = frames[index][0];
        int src_y = frames[index][1];

        switch(flip) {
            case 0:
            default:
                break;

            case 1:
                src_x = super.getWidth(0) - (src_x + w);
                break;

            case 2:
                src_y = super.getHeight(0) - (src_y + h);
                break;
        }
        // BOTTOM moves up by the full height and VCENTER by half; RIGHT and HCENTER shift
        // horizontally the same way.
        if ((align & Graphics.VCENTER) != 0 || (align & Graphics.BOTTOM) != 0)
            dst_y -= (align & Graphics.BOTTOM) != 0 ? h : (h >> 1);
        if ((align & Graphics.HCENTER) != 0 || (align & Graphics.RIGHT) != 0)
            dst_x -= (align & Graphics.RIGHT) != 0 ? w : (w >> 1);

        if (frames[index][0] + w > super.getWidth(0))
			System.out.println("ERROR: frame (" + index + ") width (" + w + ") of image " + getImageName() + " exceeds atlas width (" + super.getWidth(0) + ")");
        if (frames[index][1] + h > super.getHeight(0))
			System.out.println("ERROR: frame (" + index + ") height (" + h + ") of image " + getImageName() + " exceeds atlas height (" + super.getHeight(0) + ")");

        g.setClip(dst_x, dst_y, w, h);
        super.draw(g, dst_x - src_x, dst_y - src_y, Graphics.TOP | Graphics.LEFT, flip, 0);
        // Resets the clip to the full canvas so later drawing is not cut to this frame.
        g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
    }

    public final int getWidth(int index)
    {
        if (frames == null)
            return super.getWidth(index);
        else
            return frames[index][2];
    }

    public final int getHeight(int index)
    {
        if (frames == null)
            return super.getHeight(index);
        else
            return frames[index][3];
    }
    public short frames[][];

    /**
     * "h" divides the width by splitcount and "v" the height; the loops step through the image by
     * frame size, filling frames row by row, so a 40-pixel width in 8 columns gives frames at x 0,
     * 5, ..., 35.
     */
    public static FrameAtlas split(ImageAtlas atlas, byte splitcount, String orientation)
    {
        final FrameAtlas frameAtlas = new FrameAtlas();
        int w = 0;
        int h = 0;

        if (orientation.toLowerCase().equals("h")) {
            w = atlas.getWidth(0) / splitcount;
            h = atlas.getHeight(0);
        }
        if (orientation.toLowerCase().equals("v")) {
            w = atlas.getWidth(0);
            h = atlas.getHeight(0) / splitcount;
        }
        atlas.setup(frameAtlas);
        frameAtlas.frames = new short[splitcount][4];
        for( int i=0, y = 0; y<atlas.getHeight(0); y+=h )
            for( int x = 0; x<atlas.getWidth(0); x+=w,i++ )
            {
                frameAtlas.frames[i][0] = (short)x;
                frameAtlas.frames[i][1] = (short)y;
                frameAtlas.frames[i][2] = (short)w;
                frameAtlas.frames[i][3] = (short)h;
            }
        return frameAtlas;
    }
}
