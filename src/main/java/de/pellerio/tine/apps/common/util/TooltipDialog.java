/*
 * Shows tooltip text in an undecorated, always-on-top dialog that can be dragged by its title and
 * closed with a small X button. The constructor builds the content, packs the dialog, then limits
 * each side to 400 pixels and widens it by 30. initContent turns the markup into plain lines, uses
 * the first line as a bold title and places the rest in a scrollable text area. The user can
 * select that text but cannot change it. The press handler on the title records where the drag
 * starts, and the drag handler moves the dialog relative to that point.
 */
package de.pellerio.tine.apps.common.util;

import com.cosylab.application.AutoScalable;

import de.pellerio.tine.apps.common.function.MouseClickAdapter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

/**
 * Tooltip dialog to show a tooltip text over a dialog form.
 */
@AutoScalable
public class TooltipDialog extends JDialog
{
    private static final long serialVersionUID = 1L;

    /**
     * These hold the screen point of the last press on the title and the dialog location at that
     * moment; drag offsets are measured from them.
     */
    private int screenX;
    private int screenY;
    private int x;
    private int y;

    /**
     * Creates the tooltip dialog.
     * @param text Content.
     */
    public TooltipDialog(String text)
    {
        setContentPane(initContent(text));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setAlwaysOnTop(true);
        setUndecorated(true);

        pack();
        // Example: a packed size of 600x250 becomes 430x250.
        final int height = getHeight() > 400 ? 400 : getHeight();
        final int width = getWidth() > 400 ? 400 : getWidth();
        setSize(width + 30, height);
    }

    private JPanel initContent(String text)
    {
        // Only "<br>", "<html>" and "</html>" are handled; any other tags stay in the text as
        // written.
        text = text.replace("<br>", "\n");
        text = text.replace("<html>", "");
        text = text.replace("</html>", "");

        String title = "Title";
        // Example: "Name<br>Details" gives title "Name", and after the substring, trim removes the
        // leading newline, leaving "Details". Text without a break keeps the title "Title".
        if (text.contains("\n"))
        {
            title = text.split("\n")[0];
            text = text.substring(title.length()).trim();
        }

        final Color background = (ColorUIResource)UIManager.get("ToolTip.background");
        final JTextArea area = new JTextArea(text);
        area.setFocusable(true);
        area.setLineWrap(false);
        area.setEditable(true);
        area.setBackground(background);
        area.setSelectionColor(new Color(255, 250, 155));
        // Editable only for selection: swallow every key except Ctrl+C
        area.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                // Press and release go through the same filter, so every key event type lets
                // through only Ctrl+C.
                keyTyped(e);
            }

            @Override
            public void keyReleased(KeyEvent e)
            {
                keyTyped(e);
            }

            @Override
            public void keyTyped(KeyEvent e)
            {
                if (!(e.isControlDown() && e.getKeyCode() == KeyEvent.VK_C))
                    e.consume();
            }
        });

        final JButton close = new JButton("X");
        close.addActionListener(e -> dispose());
        close.setBorderPainted(false);
        close.setMargin(new Insets(0, 0, 0, 0));
        close.setVerticalTextPosition(AbstractButton.TOP);
        close.setFocusPainted(false);
        close.setBackground(background);
        Utilities.setFixedSize(close, new Dimension(15, 15));

        final JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
        titleLabel.setBackground(background);
        // Recording the anchor on press makes the drag deltas relative to the point where it
        // started.
        titleLabel.addMouseListener(MouseClickAdapter.press(e -> {
            screenX = e.getXOnScreen();
            screenY = e.getYOnScreen();
            x = getX();
            y = getY();
        }));
        titleLabel.addMouseMotionListener(new MouseAdapter()
        {
            @Override
            public void mouseDragged(MouseEvent e)
            {
                final int deltaX = e.getXOnScreen() - screenX;
                final int deltaY = e.getYOnScreen() - screenY;
                // Example: a press at screen (500,300) with the dialog at (400,250), dragged to
                // (520,310), moves the dialog to (420,260).
                setLocation(x + deltaX, y + deltaY);
            }
        });

        final JPanel p = new JPanel(new GridBagLayout());
        p.setBackground(background);
        p.setFocusable(false);
        p.setBorder(BorderFactory.createLineBorder(new Color(99, 130, 191)));
        final JScrollPane pane = new JScrollPane(area);
        pane.setBorder(null);
        // The scroll pane spans both columns of row 1 and takes all extra space; the title fills
        // column 0 of row 0, and the button keeps its fixed size at the top right of column 1.
        p.add(pane, Utilities.gbc(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 1));
        p.add(titleLabel, Utilities.gbc(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH));
        p.add(close, Utilities.gbc(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, 1, 6, 1, 1));
        return p;
    }
}
