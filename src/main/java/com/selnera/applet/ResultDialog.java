/*
 * Asks for a promotion piece in a modal dialog owned by a hidden Frame that the constructor
 * creates. Pressing OK or closing the window disposes that frame, which disposes the dialog and
 * lets the caller of setVisible continue. getResultChar then maps the chosen name to a white or
 * black piece code, with a queen as the fallback.
 */
package com.selnera.applet;

import com.selnera.chess.Board;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * A dialog box to ask the user for a promotion
 */
public final class ResultDialog extends Dialog implements ActionListener 
{
    Choice resultChoice;
    Button okButton;

    // close the dialog if the window is closed
    private WindowAdapter closeListener = new WindowAdapter() {
        public final void windowClosing(WindowEvent e)
        {
            // disposing the hidden owner frame made in the constructor disposes the dialog too
            getOwner().dispose();
        }
    };

    public ResultDialog(Component parent)
    {
        // Passing true makes the dialog modal, so setVisible(true) blocks the caller until the
        // dialog is disposed.
        super(new Frame(),true);

        resultChoice = new Choice();

        resultChoice.add(Messages.queen);
        resultChoice.add(Messages.rook);
        resultChoice.add(Messages.bishop);
        resultChoice.add(Messages.knight);
        okButton = new Button(Messages.ok);
        okButton.addActionListener(this);

        Label promptLabel = new Label(Messages.promotionPrompt);
        
        setLayout(new BorderLayout(10,10));

        add(promptLabel,BorderLayout.NORTH);
        add(resultChoice,BorderLayout.CENTER);
        add(okButton,BorderLayout.EAST);
        pack();
        setResizable(false);
        // pack runs first, so getSize in centerOn holds the dialog's real size.
        centerOn(parent);

        addWindowListener(closeListener);
    }

    public final void dispose()
    {
        super.dispose();
    }

    // places the window in the center of the specified component
    private void centerOn(Component parent)
    {
        // getLocationOnScreen needs the parent to be showing; e.g. a parent at x 100 with width
        // 600 and a dialog of width 200 gives x = 100 + 200 = 300.
        Point origin = parent.getLocationOnScreen();
        setLocation(origin.x + (parent.getSize().width - getSize().width)/2,
                    origin.y + (parent.getSize().height - getSize().height)/2);
    }

    // find out what piece was selected
    public final char getResultChar(boolean whiteToMove)
    {
        String choice = resultChoice.getSelectedItem();

        if(choice == null)
        {
            // A null selection and any unmatched text both yield a queen of the requested color.
            return (whiteToMove?Board.Q:Board.Q_BLACK);
        }
        else if(choice.equals(Messages.queen))
        {
            return (whiteToMove?Board.Q:Board.Q_BLACK);
        }
        else if(choice.equals(Messages.rook))
        {
            return (whiteToMove?Board.R:Board.R_BLACK);
        }
        else if(choice.equals(Messages.bishop))
        {
            return (whiteToMove?Board.B:Board.B_BLACK);
        }
        else if(choice.equals(Messages.knight))
        {
            return (whiteToMove?Board.N:Board.N_BLACK);
        }
        else
        {
            return (whiteToMove?Board.Q:Board.Q_BLACK);
        }
    }

    public final void actionPerformed(ActionEvent event)
    {
        if(event.getSource() == okButton)
        {
            getOwner().dispose();
        }
    }
}
