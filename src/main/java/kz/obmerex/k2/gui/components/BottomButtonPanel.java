/*
 * Builds a transparent horizontal strip that holds one or two buttons pushed to its right edge,
 * with 10 pixels of padding around it and 10 pixels between the buttons. Callers attach click
 * handlers through the two listener methods.
 */
package kz.obmerex.k2.gui.components;

import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class BottomButtonPanel extends JPanel {

    private JButton firstButton;
    private JButton secondButton;

    public BottomButtonPanel() {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setBorder(new EmptyBorder(10, 10, 10, 10));
        setOpaque(false);
        // Glue added first takes up the spare width, so buttons added after it sit at the right.
        add(Box.createHorizontalGlue());
    }

    public BottomButtonPanel(String button1Text) {
        this();
        this.firstButton = new TButton(button1Text);
        add(firstButton);
    }

    public BottomButtonPanel(String button1Text, String button2Text) {
        this();
        this.firstButton = new TButton(button1Text);
        this.secondButton = new TButton(button2Text);
        add(firstButton);
        add(Box.createRigidArea(new Dimension(10,0)));
        add(secondButton);
    }

    /**
     * Works only after a constructor that created the first button; the second-button method
     * likewise needs the two-text constructor.
     */
    public void addFirstButtonActionListener(ActionListener l) {
        firstButton.addActionListener(l);
    }

    public void addSecondButtonActionListener(ActionListener l) {
        secondButton.addActionListener(l);
    }
}
