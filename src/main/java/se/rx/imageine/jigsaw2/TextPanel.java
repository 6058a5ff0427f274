/*
 * Lays out a text panel by stacking a title, body labels and gold captions vertically inside a
 * fixed-size scene node. Every new element is aligned against lastChild, the element added just
 * before it. There are three placements: directly under the title, under any other element, or,
 * when nothing has been added yet, against the panel itself. The order of calls therefore sets the
 * layout.
 */
package se.rx.imageine.jigsaw2;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;

import java.util.ArrayList;

import se.rx.render.Scene;
import se.rx.gl.input.SceneNode;
import se.rx.gl.input.TextBitmapView;

public class TextPanel extends SceneNode {
    private int titleSize, labelSize, spacing, detailSize;
    private TextBitmapView headerLabel;
    private SceneNode lastChild;
    private ArrayList<TextBitmapView> labels = new ArrayList<TextBitmapView>();

    public TextPanel(Scene scene, int titleSize, int detailSize, int bodySize, int width, int height, int spacing) {
        super(scene, width, height);
        this.titleSize = titleSize;
        this.labelSize = bodySize;
        this.detailSize = detailSize;
        this.spacing = spacing;
    }

    public TextBitmapView setDefaultTitle(String text) {
        return setTitle(text, 0xFF04FF40);
    }

    /**
     * On later calls only the text changes; the color argument is used only when the label is
     * first created. lastChild is reset to the title, so the next label or caption is placed under
     * it.
     */
    public TextBitmapView setTitle(String label, int color) {
        if (headerLabel == null) {
            headerLabel = new TextBitmapView(renderer, titleSize, label, color);
        } else {
            headerLabel.setText(label);
        }
        headerLabel.alignToOffset(0.5f, 0, this, 0.5f, 0, 0, spacing, false);
        addChild(headerLabel);
        lastChild = headerLabel;
        return headerLabel;
    }

    public TextBitmapView addDefaultLabel(String text) {
        return addLabel(text, Typeface.NORMAL);
    }

    public TextBitmapView addLabel(String text, int style) {
        TextBitmapView label = new TextBitmapView(renderer, labelSize, text, Color.WHITE, style, Layout.Alignment.ALIGN_CENTER);
        // Below the title the horizontal offset is spacing + 2 for NORMAL style and 0 for any
        // other style, and the vertical offset is spacing * 2. With spacing 4 these are 6 and 8.
        if (lastChild != null && lastChild == headerLabel) {
            label.alignToOffset(0.5f, 0, lastChild, 0.5f, 1, style == Typeface.NORMAL ? spacing + 2 : 0, spacing * 2, true);
        } else if (lastChild != null) {
            label.alignHorizontalOffset(0, this, 0, spacing + 2, true);
            label.alignVertical(0, lastChild, 1.25f);
        } else {
            // A label with nothing before it is centred in the panel rather than placed at the
            // top.
            label.alignToRounded(0.5f, 0.5f, this, 0.5f, 0.5f, true);
        }
        addChild(label);
        lastChild = label;
        // Only labels are kept in this list; captions and the title are not.
        labels.add(label);
        return label;
    }

    /**
     * Captions use detailSize and a fixed gold colour. Unlike labels, they are centred
     * horizontally in all three placements.
     */
    public TextBitmapView addCaption(String text) {
        TextBitmapView label = new TextBitmapView(renderer, detailSize, text, 0xFFF4CC13);
        if (lastChild != null && lastChild == headerLabel) {
            label.alignToOffset(0.5f, 0, lastChild, 0.5f, 1, 0, spacing * 2, false);
        } else if (lastChild != null) {
            label.alignTo(0.5f, 0, lastChild, 0.5f, 2);
        } else {
            label.alignToOffset(0.5f, 0, this, 0.5f, 0, 0, spacing, true);
        }
        addChild(label);
        lastChild = label;
        return label;
    }
}
