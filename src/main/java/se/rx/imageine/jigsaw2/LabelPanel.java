/*
 * Builds a panel of centred, stacked text labels between two thin dividers, and grows the panel
 * downward as each label is added. The first label is centred in the panel. Each later label is
 * aligned under the last one added, and the panel grows by the gap between their bottoms.
 * growPanel keeps the bottom divider 4 pixels above the panel's bottom edge.
 */
package se.rx.imageine.jigsaw2;

import se.rx.render.Scene;
import se.rx.gl.input.SceneNode;
import se.rx.gl.input.TextBitmapView;

public class LabelPanel extends SceneNode
{
	private SceneNode lastLabel;
	private SceneNode bottomDivider;
	private final int primaryTextSize;
	private final int secondaryTextSize;
	
	public LabelPanel(Scene scene, int primaryTextSize, int secondaryTextSize, 
			int panelWidth, boolean darkenBackground)
	{
		// The panel starts just tall enough for the two dividers, for example 25 pixels for a
		// secondary text size of 20.
		super(scene, panelWidth, (int)(secondaryTextSize * 1.25f));
		this.primaryTextSize = primaryTextSize;
		this.secondaryTextSize = secondaryTextSize;
		
		if(darkenBackground)
		{
			// Semi-transparent black behind the labels.
			setBackgroundColor(0xb0000000);
		}
		
		SceneNode topDivider = new SceneNode(scene, panelWidth, 1);
		topDivider.setBackgroundColor(0xe0ffffff);
		topDivider.setPosition(getX(), getY() + 3);
		addChild(topDivider);

		bottomDivider = new SceneNode(scene, panelWidth, 1);
		bottomDivider.setBackgroundColor(0xe0ffffff);
		bottomDivider.setPosition(getX(), getY() + getHeight() - 4);
		addChild(bottomDivider);
	}
	
	/**
	 * Moves only the bottom edge, so the top divider stays put while the bottom one follows the
	 * new height.
	 */
	private void growPanel(float deltaHeight)
	{
		getBounds().bottom += deltaHeight;
		bottomDivider.setPosition(getX(), getY() + getHeight() - 4);
	}

	public TextBitmapView addHeading(String str)
	{
		TextBitmapView label = new TextBitmapView(renderer, primaryTextSize, str, 0xfff4cc13);
	
		if(lastLabel != null)	// Anchor to previous
		{
			label.alignTo(0.5f, 0f, lastLabel, 0.5f, 2f);
			// Growing by the difference in bottoms also counts the spacing that alignTo left
			// between the two labels.
			growPanel(label.getBounds().bottom - lastLabel.getBounds().bottom);
		}
		else					// Anchor to panel center
		{	
			// The panel grows before the label is centred, so the label is centred in the enlarged
			// panel and not in the starting height.
			growPanel(label.getHeight());
			
			label.alignTo(0.5f, 0.5f, this, 0.5f, 0.5f);
		}
		
		addChild(label);
		lastLabel = label;
		return label;
	}
	
	public TextBitmapView addLine(String str)
	{
		TextBitmapView label = new TextBitmapView(renderer, secondaryTextSize, str);

		if(lastLabel != null)	// Anchor to previous
		{
			// Lines use a smaller spacing factor below the previous label than headings do.
			label.alignTo(0.5f, 0f, lastLabel, 0.5f, 1.25f);
			growPanel(label.getBounds().bottom - lastLabel.getBounds().bottom);
		}
		else					// Anchor to panel center
		{
			growPanel(label.getHeight());
			
			label.alignTo(0.5f, 0.5f, this, 0.5f, 0.5f);
		}
		
		addChild(label);
		lastLabel = label;
		return label;
	}
	
	/**
	 * Adds extra space below the last label without adding text; later labels still anchor to the
	 * last label and not to this space.
	 */
	public void extendBy(int amount)
	{
		growPanel(amount);
	}
}
