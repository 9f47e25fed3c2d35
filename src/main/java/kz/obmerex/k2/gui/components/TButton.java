package kz.obmerex.k2.gui.components;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class TButton extends JButton {

    /**
     * Shared by all instances. The line border plus padding gives 3/4 pixel insets, the same as
     * emptyBorder, so hovering does not shift the text.
     */
    private static Border  border = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY, 1), BorderFactory.createEmptyBorder(2, 3, 2, 3));
    private static Border emptyBorder = new EmptyBorder(3, 4, 3, 4);

    public TButton() {
        initComponents();
    }

    /**
     * Skips initComponents: a plain JButton look with no hover border.
     */
    public TButton(String text) {
        super(text);
    }

    public TButton(String text, Color c) {
        super(text);
        initComponents();
        // Opaque again after initComponents, whose turning off of content-area filling also turns
        // off opacity, so the background colour shows.
        setOpaque(true);
        setBorder(emptyBorder);
        setBackground(c);
    }

    private void initComponents() {
        setContentAreaFilled(false);
        setMargin(new Insets(2, 2, 2, 2));
        // show a line border only while the mouse is over the button
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                setBorder(border);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                setBorder(emptyBorder);
            }
        });
    }
}
