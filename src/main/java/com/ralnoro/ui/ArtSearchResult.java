/*
 * Holds one art search hit and builds its preview icon lazily from the local preview file. The
 * icon is scaled to fit a requested square, and only the icon for the last size asked for is
 * cached.
 */
package com.ralnoro.ui;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.util.Date;

import javax.swing.ImageIcon;

/**
 * One art file found by an art search, with its cached preview image.
 */
public class ArtSearchResult {
    private final String uniqueId;
    private final File previewFile;
    private final String filename;
    private final Date serverModifiedDate;
    private final String thumbnailPath;
    /**
     * Cache of the last scaled icon and the size it was built for. A request for a different size
     * rebuilds the icon and replaces the cache.
     */
    private ImageIcon previewImage;
    private int previewImageSize;

    public ArtSearchResult(String uniqueId, File previewFile, String filename, Date serverModifiedDate, String thumbnailPath) {
        this.uniqueId = uniqueId;
        this.previewFile = previewFile;
        this.filename = filename;
        this.serverModifiedDate = serverModifiedDate;
        this.thumbnailPath = thumbnailPath;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public File getPreviewFile() {
        return previewFile;
    }

    public String getFilename() {
        return filename;
    }

    public Date getServerModifiedDate() {
        return serverModifiedDate;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    /**
     * The cached preview image scaled to fit a square of the given size.
     * @param size width and height of the square
     * @return the preview icon
     */
    public ImageIcon getPreviewImage(int size) {
        if (previewImage != null && previewImageSize == size) {
            return previewImage;
        }
        ImageIcon icon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(previewFile.getAbsolutePath()));
        int width = icon.getIconWidth();
        int height = icon.getIconHeight();
        // ImageIcon reports -1 for width or height when the image failed to load; in that case the
        // unscaled icon is kept and cached as is.
        if (width > 0 && height > 0) {
            // The smaller ratio is used so the whole image fits and keeps its aspect: a 400x200
            // image at size 100 scales by 0.25 to 100x50.
            double scale = Math.min((double) size / width, (double) size / height);
            // Math.max keeps a very thin image from being scaled to zero pixels on one side.
            icon = new ImageIcon(icon.getImage().getScaledInstance(Math.max(1, (int) (width * scale)),
                    Math.max(1, (int) (height * scale)), Image.SCALE_SMOOTH));
        }
        previewImage = icon;
        previewImageSize = size;
        return icon;
    }
}
