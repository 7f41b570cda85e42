/*
 * Swing panel that edits the alert mail settings (SMTP server name, sender address, sender contact
 * text and whether that text is included), reading current values from an AlertManager instance
 * and writing them back through AlertManager's static setters. The constructor snapshots the
 * current values and then builds the widgets. setMailServerGlobalValues pushes only changed
 * values, splitting long contact lines at word boundaries, and marks the panel so that a later
 * handleCancelButton restores the snapshot on a background task. When the user data text file
 * exists, the contact text comes from that file, cannot be edited, and is neither saved nor
 * restored here.
 */
package zaltevo.dmv;

import zaltevo.dmv.internal.InternalUtilities;
import zaltevo.trace.Trace;
import zaltevo.v0916api13.sam.util.BackgroundTaskAdapter;
import zaltevo.v0916api13.shared.FixedLengthDocument;
import zaltevo.v0916api13.shared.MessageBox;
import zaltevo.v0916api13.shared.TextAreaNoFocus;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;

public class AlertUIMailServerPanel extends JPanel implements MailServerInterface
{
    // to display the localized sender contact info text
    protected static final String SENDER_CONTACT_DEFAULT_TEXT = 
        SalsaResource.getString("ALERT_SENDER_INFORMATION_TEMPLATE");
    /**
     * Both the mail server field and the mail sender field get a FixedLengthDocument built with
     * this value, so changing it affects both fields.
     */
    protected static final int MAX_SERVER_SENDER_LENGTH = 50;
    
    // lines of the sender contact text at least this long are split
    // into several lines at word boundaries
    protected static final int CONTACT_LINE_SPLIT_LENGTH = 71;

    /**
     * Created in initComponents and filled from the manager's current values; getMailServerName
     * and getMailSenderAddress read the text back untrimmed.
     */
    protected JTextField m_MailServerTextField;
    protected JTextField m_MailSenderTextField;
	/**
	 * Used only to read current values; every write in this class goes through static AlertManager
	 * methods instead.
	 */
	protected AlertManager m_AlertManager = null;
    /**
     * A TextAreaNoFocus holding the user data text when that file exists, otherwise an editable
     * word-wrapping JTextArea; its text is what setMailServerGlobalValues splits into lines.
     */
    protected JTextArea m_SenderContactInformation;
    protected JCheckBox m_IncludeSenderInfo;
    /**
     * Created only when the user data text file exists, to show that file's absolute path
     * read-only.
     */
    protected JTextField m_ContactInfoSource;
    protected JScrollPane m_SenderContactScrollPane;
    /**
     * Owner window for the unknown-host warning box.
     */
    protected Window m_Parent;
	/**
	 * Snapshot taken in the constructor; null manager values are stored as empty strings, and the
	 * include flag is kept as its toString text, so "true", "false" or empty.
	 */
	String  m_OriginalMailServerName;
    String  m_OriginalMailSenderAddress;
    String  m_OriginalMailSenderContact;
    String  m_OriginalIncludeSenderInfo;
    
    // if this file exists, the contact text is taken from it and cannot be edited
    private File m_UserDataTextFile = InternalUtilities.getUserDataTextFile();
    /**
     * Evaluated once when the panel is created; initComponents, setMailServerGlobalValues and
     * handleCancelButton all use this single answer, so a file created or deleted later is not
     * noticed by this panel.
     */
    boolean m_UserDataTextFileExists = m_UserDataTextFile.exists();
    // set once the global values were pushed, so cancel restores the originals
    private boolean m_MailServerGlobalsUpdated = false;

    public AlertUIMailServerPanel( Window iParent, AlertManager iAlertManager)
    {
        m_AlertManager = iAlertManager;
        m_Parent = iParent;
        
        // remember the original values so they can be restored if the user cancels
        m_OriginalMailServerName=(m_AlertManager.getMailServerName()==null?new String():m_AlertManager.getMailServerName());
        m_OriginalMailSenderAddress=(m_AlertManager.getMailSenderAddr()==null?new String():m_AlertManager.getMailSenderAddr() );
        m_OriginalMailSenderContact=(m_AlertManager.getMailSenderContact()==null?new String():m_AlertManager.getMailSenderContact() );
        m_OriginalIncludeSenderInfo=(m_AlertManager.getIncludeSenderInformation()==null? new String():m_AlertManager.getIncludeSenderInformation().toString());	     

        // Must run after m_AlertManager is assigned, because initComponents reads the manager to
        // fill the widgets.
        initComponents();
    }

    /**
     * Whitespace-only text has a nonzero length here, so a field holding only spaces counts as
     * filled even though validateData would reject it.
     */
    public void setFocusOnEmptyField()
    {
        if( m_MailServerTextField.getText().length() == 0 )
        {
            m_MailServerTextField.requestFocus();
        }    
        else if( m_MailSenderTextField.getText().length() == 0 )
        {
            m_MailSenderTextField.requestFocus();           
        }    
        else
            m_MailServerTextField.requestFocus();
    }
    
    /**
     * Any null value in the manager counts as a change, so a first-time setup always reports
     * changed data. Otherwise the widgets are compared with both the manager's current values and
     * the constructor snapshot, so the data counts as changed if it differs from either; after
     * setMailServerGlobalValues has pushed new values, the snapshot comparison still reports the
     * edit.
     */
    public boolean isDataChanged()
    {
        Boolean lTmpInclude;
        // Boxed so it can be compared with the manager's Boolean and, through toString, with the
        // stored original string.
        lTmpInclude = new Boolean( m_IncludeSenderInfo.isSelected());
                                    
        if ((m_AlertManager.getMailServerName() == null) || 
            (m_AlertManager.getMailSenderAddr() == null) || 
            (m_AlertManager.getMailSenderContact() == null) || 
            (m_AlertManager.getIncludeSenderInformation() == null))
        {
            return true;   
        }
        
        return (!m_MailServerTextField.getText().equals
                    (m_AlertManager.getMailServerName()) ||
                !m_MailSenderTextField.getText().equals(m_AlertManager.getMailSenderAddr()) ||
                !m_SenderContactInformation.getText().equals( m_AlertManager.getMailSenderContact()) ||
                !m_MailServerTextField.getText().equals (m_OriginalMailServerName)||
                !m_MailSenderTextField.getText().equals(m_OriginalMailSenderAddress)||
                !m_SenderContactInformation.getText().equals( m_OriginalMailSenderContact) ||
                !lTmpInclude.equals(m_AlertManager.getIncludeSenderInformation())||
                 !lTmpInclude.toString().equals( m_OriginalIncludeSenderInfo));
    }
    
    public void setInitialFocus()
    {
        m_MailServerTextField.requestFocus();
    }

    /**
     * Both fields are trimmed first, so a field of only spaces is invalid; the contact text and
     * the checkbox are not checked at all.
     */
    public boolean validateData()
    {
        boolean lValid = true;
                
        String mailServerName = m_MailServerTextField.getText().trim();
        if ( mailServerName.length() == 0 )
            mailServerName = null;

        String mailSender = m_MailSenderTextField.getText().trim();
        if ( mailSender.length() == 0 )
            mailSender = null;
        
        if ((mailServerName == null) || (mailSender == null))
        {
            lValid = false;
        }

        return lValid;
    }

    /**
     * Returns the raw untrimmed text; only a completely empty field maps to null.
     */
    public String getMailSenderAddress()
    {
        String mailSenderAddr = m_MailSenderTextField.getText();
        if (mailSenderAddr.length() == 0)
            mailSenderAddr = null;

        return mailSenderAddr;
    }
    
    /**
     * Same rule as getMailSenderAddress: " x " comes back with its spaces, while an empty field
     * becomes null.
     */
    public String getMailServerName()
    {
        String mailServerName = m_MailServerTextField.getText();
        if ( mailServerName.length() == 0 )
            mailServerName = null;

                
        return mailServerName;
    }
    
    /**
     * Does nothing unless setMailServerGlobalValues has run at least once, since before that
     * nothing was pushed to the manager.
     */
    public void handleCancelButton()
    {
        
        // reset mail sender address
        
        if (m_MailServerGlobalsUpdated)
        {
            BackgroundTaskAdapter lBackgroundTask = new BackgroundTaskAdapter(null, null, null)
            {
                public void performOp()
                {
                    try
                    {
                        // Restores in the order address, contact, include flag, server; all four
                        // share one try, so an exception from any setter skips the ones after it
                        // and is dropped.
                        AlertManager.setMailSenderAddr(m_OriginalMailSenderAddress, true);
                        
                        // reset mail sender contact information;
                        if (!m_UserDataTextFileExists)
                        {
                            // Skipped when the user data file exists, matching
                            // setMailServerGlobalValues, which never writes the contact text in
                            // that case.
                            AlertManager.setMailSenderContact(m_OriginalMailSenderContact, true);
                        }
                        // Boolean - include sender info flag
                        AlertManager.setIncludeSenderInfo(Boolean.valueOf(m_OriginalIncludeSenderInfo), true);
                        AlertManager.setMailServerName(m_OriginalMailServerName, true);
                    }
                    catch (Exception e)
                    {
                        // cancel, ignore exception
                    }
                }
                public void passwordCancel(){}
                
            };
            lBackgroundTask.start();
        }
    }

    /**
     * Pushes each value only when it differs from the manager's current one, and returns false
     * only when an UnknownHostException is raised.
     */
    protected boolean setMailServerGlobalValues()
    {
        String lMailSenderContact =  m_SenderContactInformation.getText();
        boolean lSetSuccessful = true;
        int lTotalLines = m_SenderContactInformation.getLineCount();
        int lLineLength = 0;
        int lBeginIndex = 0;
        
        // Initial capacity only; the buffer grows if splitting adds more newlines than the text
        // has lines.
        StringBuffer lBuffer = new StringBuffer( lMailSenderContact.length() + lTotalLines);
        String lTmpString = null;
        String lTmpToken = null;
        String lLineString = null;
        String lTmpLineString = null;

        // Set before anything is written, so even a run that ends with an unknown host lets cancel
        // restore the values already pushed.
        m_MailServerGlobalsUpdated = true;
        
        try
        {
            // Logs all four panel values at trace level 43 before any setter runs.
            if ( Trace.isTracing(43) )
            {
                Trace.println(43, "Setting alert global values in "
                + "the alert manager.\nMail Server : " + m_MailServerTextField.getText()
                + " , Mail Sender : " + m_MailSenderTextField.getText() + 
                " , Contact Info : " + m_SenderContactInformation.getText() +
                "Include Contact Info: " + m_IncludeSenderInfo.isSelected());
            }
            
            // Compared with the raw field text, so an address that differs only in surrounding
            // spaces is still written.
            if ( !m_MailSenderTextField.getText().equals( 
                m_AlertManager.getMailSenderAddr() ) )
            {
                AlertManager.setMailSenderAddr( m_MailSenderTextField.getText(), true);            
            }
            
            // A null manager flag is always written, so the first save stores an explicit value.
            if ( m_AlertManager.getIncludeSenderInformation() == null)
            {
                AlertManager.setIncludeSenderInfo( new Boolean( m_IncludeSenderInfo.isSelected()), true);                        
            }
            else if ( m_IncludeSenderInfo.isSelected() != 
                m_AlertManager.getIncludeSenderInformation().booleanValue() )
            {
                AlertManager.setIncludeSenderInfo( new Boolean( m_IncludeSenderInfo.isSelected()), true);                    
            }
            
            // When the user data file exists, the displayed text came from that file and is never
            // written back to the manager.
            if (!m_UserDataTextFileExists)
            { 
                // The comparison uses the unsplit widget text, while the manager receives the
                // split text built below.
                if (!m_SenderContactInformation.getText().equals(
                    m_AlertManager.getMailSenderContact()))
                {
                    try
                    {
                        // first, insert line breaks: lines of at least
                        // CONTACT_LINE_SPLIT_LENGTH characters are split at word
                        // boundaries into several lines.
                        for ( int i = 0; i < lTotalLines; i++)
                        {
                            // JTextArea line offsets follow newline characters, not the visual
                            // word wrap. Only a line with no characters fails this test, and that
                            // can only be the last line (text ending in a newline, or empty text
                            // whose single line ends at 0), so such a line adds nothing.
                            if ( m_SenderContactInformation.
                                getLineEndOffset( i ) > lBeginIndex )
                            {
                                lLineLength =  
                                    m_SenderContactInformation.
                                    getLineEndOffset( i ); 
                                // the last line may have no line break to leave out
                                int lTextEnd = ( lMailSenderContact.charAt( lLineLength - 1 ) == '\n' ) ? lLineLength - 1 : lLineLength;

                                // if this line is longer than the split by line
                                // setting, insert an appropriate line break
                                if ( lMailSenderContact.substring( lBeginIndex, 
                                    lTextEnd).length() >= CONTACT_LINE_SPLIT_LENGTH )
                                {
                                    // Splitting works on the line without its newline and
                                    // tokenizes on spaces, so runs of spaces collapse to one, and
                                    // a word of 71 or more characters stays whole on a line of its
                                    // own.
                                    lTmpLineString = 
                                        lMailSenderContact.substring( 
                                        lBeginIndex, lTextEnd);
                                    
                                    lLineString = null;

                                    // Words are gathered into lLineString until the next word
                                    // would reach CONTACT_LINE_SPLIT_LENGTH. For example, a 65 character line
                                    // plus a 6 character word gives 71, so the 65 characters are
                                    // written out and the word starts a new line. The joining
                                    // space is not counted in this sum.
                                    for ( StringTokenizer lTokenizer = 
                                        new StringTokenizer(lTmpLineString, " ");
                                        lTokenizer.hasMoreTokens();)
                                    {
                                                                        
                                        lTmpString = lLineString;
                                        lTmpToken = lTokenizer.nextToken();

                                        // The first word always starts the line, however long it
                                        // is.
                                        if ( lLineString == null )
                                        {
                                            lLineString = lTmpToken; 
                                        }
                                        else if ( ( lTmpString != null ) && 
                                                ( ( lTmpString.length() + 
                                                lTmpToken.length() ) >= CONTACT_LINE_SPLIT_LENGTH ) )
                                        {                                        
                                            // Each line that is written out ends with a newline.
                                            // The trailing newline of the source line is not
                                            // carried over, because the append after the loop adds its own.
                                            lBuffer.append(lTmpString + "\n" );                                        
                                            lLineString = lTmpToken;                                        
                                        }
                                        else
                                        {
                                            lLineString = lLineString + " " + lTmpToken;
                                        }

                                    }

                                    // The last gathered line is always ended with a newline, so a
                                    // split final line gains one even when the source line had
                                    // none.
                                    lBuffer.append(lLineString + "\n" );
                                }
                                else
                                {
                                // Lines shorter than CONTACT_LINE_SPLIT_LENGTH are copied as they
                                // are, newline included.
                                lBuffer.append( 
                                m_SenderContactInformation.getText().substring(
                                    lBeginIndex, lLineLength) );
                                }

                                // The next line starts where this one ended, just past its
                                // newline.
                                lBeginIndex = lLineLength;
                            }

                        }
                    }
                    catch (BadLocationException e)
                    {
                        // On an offset error, the partly built buffer is dropped and the unsplit
                        // text is stored instead.
                        Trace.println(79, 
                            "AlertUIMailServerPanel error adding line breaks " +
                            "to the sender contact text, re-set.");
                        lBuffer = new StringBuffer(m_SenderContactInformation.getText());
                    }
                    
                    AlertManager.setMailSenderContact( lBuffer.toString(), true );
                }
                
            }          
            
            // If the mail server is blank set it to null otherwise
            // validate the mail server string to check for unknown host
            // valid address etc.
            if ( m_MailServerTextField.getText().length() == 0 )
            {
                // An empty field clears the server name with null; a field of only spaces is not
                // empty here and is passed to the setter.
                AlertManager.setMailServerName( null, true );
            }
            else if ( !m_MailServerTextField.getText().equals( 
                      m_AlertManager.getMailServerName() ) )
            {            
                    AlertManager.setMailServerName( m_MailServerTextField.getText(), true );
            }
        }
        catch (UnknownHostException e)
        {   
            // unknown host, set false
            lSetSuccessful = false;
            // Values written before the throwing setter stay in the manager; only the return value
            // and this warning report the failure.
            MessageBox lMessageBox = new MessageBox( m_Parent, 
                                                     SalsaResource.getString( "ALERT_GLOBAL_SETTINGS" ), 
                                                     SalsaResource.getString( "SMTP_MAILSERVER_UNKNOWNHOST" ), 
                                                     MessageBox.ICON_WARNING, 
                                                     MessageBox.BUTTONS_OK,
                                                     MessageBox.DEFAULT_FIRST );
                    
            lMessageBox.setVisible(true);
            // The listener moves focus back to the mail server field when the box's window is
            // closed.
            lMessageBox.addWindowListener( new WindowAdapter()
            {
                public void windowClosed( WindowEvent iEvent )
                {
                        // then focus on the field
                        m_MailServerTextField.requestFocus();
                }
            });
        }

        return lSetSuccessful;
        
    }                
    
    /**
     * Builds the rows top to bottom in one GridBagLayout, reusing a single constraints object c;
     * setConstraints stores a copy, so later changes to c only affect components registered after
     * them.
     */
    protected void initComponents()
    {
        // maximum size for the text fields
                Dimension lMaxFieldSize=new Dimension(400,120);
        
        GridBagLayout gridBagLayout = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        String lMailServerText = m_AlertManager.getMailServerName();
        String lMailSenderText = m_AlertManager.getMailSenderAddr();

        c.insets = new Insets(3, 0, 3, 0);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridheight = 1;
        // REMAINDER width puts each component on its own row across the panel, and gridy orders
        // the rows: 1 to 6 always, 7 to 9 only with the user data file.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 0.0;

        setLayout( gridBagLayout );
        setBorder( new EmptyBorder(15, 15, 15, 15) );

        // Mail server
        JLabel mailServerLabel = new JLabel( SalsaResource.getString( "SMTP_MAILSERVER_TEXT" ) );
        mailServerLabel.setDisplayedMnemonic( 
            SalsaResource.getChar( "ALERT_MAILSERVER_MNEMONIC" ) );

        m_MailServerTextField = new JTextField();
        m_MailServerTextField.setDocument(new FixedLengthDocument(MAX_SERVER_SENDER_LENGTH));
        m_MailServerTextField.setMargin( new Insets( 0, 3, 0, 0 ) );
        m_MailServerTextField.setAlignmentX( Component.LEFT_ALIGNMENT );        
        
        m_MailServerTextField.setMaximumSize(lMaxFieldSize);
        
        mailServerLabel.setLabelFor( m_MailServerTextField );
        m_MailServerTextField.setText( lMailServerText );
        
        c.gridy = 1;
        c.anchor = GridBagConstraints.SOUTHWEST;
        gridBagLayout.setConstraints( mailServerLabel, c );
        add( mailServerLabel );
        c.gridy = 2;
        c.anchor = GridBagConstraints.NORTHWEST;
        gridBagLayout.setConstraints( m_MailServerTextField, c );
        add( m_MailServerTextField );

        add( Box.createVerticalStrut( 30 ) );

        // Sender address
        JLabel mailSenderLabel = 
            new JLabel( SalsaResource.getString( "SMTP_SENDER_ADDRESS" ) );
        mailSenderLabel.setDisplayedMnemonic( 
            SalsaResource.getChar( "ALERT_MAILSENDER_MNEMONIC" ) );

        m_MailSenderTextField = new JTextField();
        m_MailSenderTextField.setDocument(new FixedLengthDocument(MAX_SERVER_SENDER_LENGTH));
        
        m_MailSenderTextField.setMargin( new Insets( 0, 3, 0, 0 ) );
        m_MailSenderTextField.setAlignmentX( Component.LEFT_ALIGNMENT );
        m_MailSenderTextField.setMaximumSize(lMaxFieldSize);
                
        mailSenderLabel.setLabelFor( m_MailSenderTextField );
        m_MailSenderTextField.setText( lMailSenderText );
        
        c.gridy = 3;
        c.anchor = GridBagConstraints.SOUTHWEST;
        gridBagLayout.setConstraints( mailSenderLabel, c );
        add( mailSenderLabel );
        c.gridy = 4;
        c.anchor = GridBagConstraints.NORTHWEST;
        gridBagLayout.setConstraints( m_MailSenderTextField, c );
        add( m_MailSenderTextField );
        
        add( Box.createVerticalStrut( 30 ) );
        
        // sender contact information
        m_IncludeSenderInfo = new JCheckBox( 
            SalsaResource.getString( "ALERT_SENDER_INCLUDE_CONTACT_INFORMATION" ) );         
        
        // With the user data file, the text comes from that file, the area cannot take focus, and
        // the checkbox is forced on and disabled, so the user cannot toggle it.
        if ( m_UserDataTextFileExists )
        {
            m_SenderContactInformation = new TextAreaNoFocus();
            m_SenderContactInformation.setBackground( getBackground() );  
            m_SenderContactInformation.setText( InternalUtilities.getUserDataText());            
            
            m_IncludeSenderInfo.setSelected( true ); 
            m_IncludeSenderInfo.setEnabled( false );
            
        }
        else
        {
            m_IncludeSenderInfo.setMnemonic(
                SalsaResource.getChar( 
                "ALERT_SENDER_INCLUDE_CONTACT_INFORMATION_MNEMONIC" ) );
            // Word wrap only affects display; real line breaks are inserted by
            // setMailServerGlobalValues when saving.
            m_SenderContactInformation = new JTextArea();
            m_SenderContactInformation.setLineWrap(true);
            m_SenderContactInformation.setWrapStyleWord(true);
            
            // A null stored contact shows the localized template instead.
            if (m_AlertManager.getMailSenderContact() == null )                        
            {
                m_SenderContactInformation.setText(SENDER_CONTACT_DEFAULT_TEXT);
            }
            else
            {
                m_SenderContactInformation.setText(
                    m_AlertManager.getMailSenderContact());
            }
            // A null include flag defaults to checked; only an explicit false unchecks the box and
            // disables the text area to match.
            if ( m_AlertManager.getIncludeSenderInformation() == null)
            {
                m_IncludeSenderInfo.setSelected( true );        
            }
            else if ( m_AlertManager.getIncludeSenderInformation() == true )
            {
                m_IncludeSenderInfo.setSelected( true );    
            }
            else
            {
                m_IncludeSenderInfo.setSelected( false );
                m_SenderContactInformation.setEnabled( false );            
            }                    
            
        }            
       
        
        m_SenderContactScrollPane = new JScrollPane(m_SenderContactInformation);
        
        c.gridy = 5;
        c.anchor = GridBagConstraints.SOUTHWEST;
        gridBagLayout.setConstraints( m_IncludeSenderInfo, c );
        add( m_IncludeSenderInfo );
                       
        // Keeps the text area's enabled state in step with the checkbox; the text is kept, and
        // setMailServerGlobalValues still saves it when the box is unchecked.
        m_IncludeSenderInfo.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent iEvent )
            {
                m_SenderContactInformation.setEnabled( m_IncludeSenderInfo.isSelected() ); 
                
            }
        });
        
        
        c.gridy = 6;
        // Weight 100 with fill BOTH gives the contact area nearly all the extra vertical space,
        // since the rows above it have weighty 0.
        c.weighty = 100d;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.BOTH;
        gridBagLayout.setConstraints(m_SenderContactScrollPane, c);
        add(m_SenderContactScrollPane);
        
        
        // These rows show the user data file's path read-only, with the same path as its tooltip,
        // followed by a localized note.
        if ( m_UserDataTextFileExists )
        {
            add( Box.createVerticalStrut( 30 ) );
            
            // contact information source
            JLabel contactInfoSourceLabel = 
                new JLabel( SalsaResource.getString( "ALERT_CONTACT_INFORMATION_SOURCE" ) ); 

            c.gridy = 7;
            // Reset from 100 so these rows do not compete with the contact area for height.
            c.weighty = 0.0;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.SOUTHWEST;
                        
            gridBagLayout.setConstraints( contactInfoSourceLabel, c );
            add( contactInfoSourceLabel );
                

            c.gridy = 8;                        
            c.weighty = 0.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.NORTHWEST;
                   
            // path of the user data file
            String lContactInfoSource = m_UserDataTextFile.getAbsolutePath();
                
            m_ContactInfoSource = new JTextField( lContactInfoSource );
            
            m_ContactInfoSource.setMaximumSize(lMaxFieldSize);
            
            m_ContactInfoSource.setToolTipText( lContactInfoSource );
                
            m_ContactInfoSource.setEditable( false );

            gridBagLayout.setConstraints( m_ContactInfoSource, c );
            add( m_ContactInfoSource );
                
            TextAreaNoFocus userDataTextFileNote = new TextAreaNoFocus(
                    SalsaResource.getString( "ALERT_USERDATA_FILE_NOTE" ) );
            userDataTextFileNote.setBackground( getBackground() );
                
            c.gridy = 9;                        
            c.anchor = GridBagConstraints.SOUTHWEST;
            gridBagLayout.setConstraints( userDataTextFileNote, c );
            add( userDataTextFileNote );
        }
        
        add( Box.createVerticalGlue() );            
    }
    
}
