package gui.components;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.StrDefs;
import ZalteTra.util.ClassifierFile;

import ij.io.OpenDialog;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.CompoundBorder;
import javax.swing.event.MouseInputAdapter;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

/** GUI component: container with label and text field showing the path for a given
 * path selection parameter on the main Panel
 */
public class PathSelectionPane extends JPanel {
  private static final long serialVersionUID = 1L;
  private final int dirFieldWidth = 30;
  
  private boolean getPath = true;     /**< true = path panel, false = file panel*/
  private boolean fileSel = false;    /**< true = file selection, false = path selection*/
  
  private Parameters params;
  private JTextField pathField;
  private JPanel pattInPanel;
  private JPanel pattExPanel; 
  private String titleStr;        /**< box title for dialog*/
  private JLabel title; 
  private Key key;
  private String pattern;
  private String exPatt;
  
  private Map<String,JTextField> patternMap = new HashMap<>();

  /**add extension filters for image files to the file chooser
   * 
   * @param fd - file chooser
   */
  private void setImageFileFilter(JFileChooser fd) {
    FileFilter filter = new FileNameExtensionFilter("Tiff file","tif", "tiff");
    fd.addChoosableFileFilter(filter);
    filter = new FileNameExtensionFilter("JPEG file","jpg", "jpeg");
    fd.addChoosableFileFilter(filter);
    filter = new FileNameExtensionFilter("PNG file","png");
    fd.addChoosableFileFilter(filter);
  }
  
  /** Constructs a pane with single label and text fields.
   * 
   * @param params
   * @param titleStr - field label
   * @param key - parameters key of the path
   * @param pathToolTip - tool tips
   * @param fileSel - file selection (true) , path selection (false)
   */
  public PathSelectionPane(Parameters params, String titleStr, Key key, String pathToolTip, boolean fileSel) {
    this(params, titleStr, key, "Pattern", pathToolTip, fileSel, "");
  }
  
  /**
   * Constructs a pane with a label and text fields for path and pattern.
   * 
   * @param params
   * @param titleStr - field label
   * @param key
   * @param pattern - pattern field label
   * @param pathTiptext - tool tips for path field
   * @param fileSel
   */
  public PathSelectionPane(Parameters params, String titleStr, Key key, String pattern,
      String pathTiptext, boolean fileSel) {
    this(params, titleStr, key, pattern, pathTiptext, fileSel, "");
  }
  
  /**
   * Adds a label and text field row to this pane and returns the row so it can be hidden later.
   * The field starts with the stored pattern of the given key.
   */
  private JPanel patternFieldSetup(String pattern, Key key) {
    JPanel panel = new JPanel();
    panel.setBorder(new CompoundBorder());
    panel.setLayout(new MigLayout("ins 0", "",""));
    
    JLabel pattInLabel = new JLabel(pattern);
    panel.add(pattInLabel,"");
    
    JTextField field = new JTextField();
    // Fields are looked up by their label text, so the main and extra pattern labels must differ
    // or the second field replaces the first in the map.
    patternMap.put(pattern, field);
    field.setText(Parameters.getPattern(key));
    field.setToolTipText(StrDefs.PATTERN_TIP_TEXT);
    panel.add(field, "growx, span, push, wrap");
    
    add(panel, "wrap, span, push, growx");
    
    return panel;
  }
  
  /**  Constructs a pane with a label and text fields for path and patterns (includes ground truth)
  * @param params
  * @param titleStr
  * @param key
  * @param pattern - pattern for inputs
  * @param pathTiptext - tool tip
  * @param fileSel - use file selection instead of path selection
  * @param exPatt - extra pattern, e.g. "Ground Truth Pattern" 
  */
  public PathSelectionPane(Parameters params, String titleStr, Key key, String pattern,
      String pathTiptext, boolean fileSel, String exPatt) {
    this.params = params;
    this.titleStr = titleStr;
    this.key = key;
    this.fileSel= fileSel;
    this.pattern = pattern;
    this.exPatt = exPatt;
    // The two classifier titles are compared by reference, so callers must pass the StrDefs
    // constants themselves for getPath to become false.
    if (titleStr == StrDefs.CLASSIFIER_WRITE || titleStr == StrDefs.CLASSIFIER_READ) getPath = false;
    setLayout(new MigLayout("ins 0","[][grow, fill]"));
    pathField = new JTextField(dirFieldWidth);
    pathField.setToolTipText(pathTiptext);
    
    // A file pane opens a files-only chooser and passes the choice through
    // ClassifierFile.checkFile; a path pane accepts files or directories and keeps a directory.
    if (fileSel)
      pathField.addMouseListener(fileListener);
    else
      pathField.addMouseListener(pathListener);
    pathField.setText(Parameters.getPath(key));
    title = new JLabel(titleStr);
    
    add(title,"growx, span 2, push, wrap");
    
    add(pathField, "span 2, growx, push, wrap");
     
    // Pattern fields exist only on path panes. On a file pane patternMap stays empty, so setKey
    // and setGTPattern must not be called on it.
    if (!fileSel) {
      pattInPanel = patternFieldSetup(pattern, key);
      textFocusSetup(patternMap.get(pattern), pattInListener);
      // The extra field is added only when an extra label is given. Its edits are stored under
      // GT_DIR, whatever the current key is.
      if (exPatt != "") {
        pattExPanel = patternFieldSetup(exPatt, Key.GT_DIR);
        textFocusSetup(patternMap.get(exPatt), pattExListener);   
      }
    }
  }
  
  /** Change the key corresponding to PathSelectionPane and show its path and pattern.
   * Without single directories the extra pattern pane is hidden whenever IN_TRAINING is chosen,
   * otherwise it is visible. With single directories the extra pattern field shows the GT_DIR pattern.
   * 
   * @param key
   */
  public void setKey(Key key) {
    this.key = key;
    pathField.setText(Parameters.getPath(key));
    patternMap.get(pattern).setText(Parameters.getPattern(key));
    
    // This branch hides the extra row for IN_TRAINING. The single-directory branch needs the extra
    // field to exist, since it is looked up by exPatt.
    if(!Parameters.useSingleDir) {
      if (pattExPanel != null) {
        boolean visibility = key != Key.IN_TRAINING;
        pattExPanel.setVisible(visibility);
      }
    }
    else {
      patternMap.get(exPatt).setText(Parameters.getPattern(Key.GT_DIR));
    }
  }
  
  /**
   * The stored title is also used as the chooser dialog title on the next click.
   */
  public void setTitle(String titleStr) {
    title.setText(titleStr);
    this.titleStr = titleStr;
  }
  
  /** Sets the path for the directory associated with a given parameters key */
  public void setPath(Key key) {
    pathField.setText(Parameters.getPath(key));
  }
  
  /** Sets the pattern field to the ground truth pattern */
  public void setGTPattern(Key key) {
    // Always loads the GT_DIR pattern into the main pattern field.
    patternMap.get(pattern).setText(Parameters.getPattern(Key.GT_DIR));
  }
  
  
  /**
   * Shows the chooser until a non-empty path is accepted or the user cancels. The look-and-feel
   * change is application-wide; if it fails, only the stack trace is printed.
   */
  private void click(MouseEvent e, boolean getPath) {
    boolean cancelled = false;
    try{
      UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
    }
    catch(ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException lookAndFeelError)
    {
      lookAndFeelError.printStackTrace();
    }
      
    JFileChooser chooser = new JFileChooser();

    // If the text is not an existing directory, the chooser starts in its parent. A bare name or
    // empty text gives a null parent, and JFileChooser then uses its default directory.
    File pfile = new File(pathField.getText());
      if (pfile.exists() && pfile.isDirectory()) {
      chooser.setCurrentDirectory(pfile);
    } else {
      chooser.setCurrentDirectory(pfile.getParentFile());
    }
    chooser.setDialogTitle(titleStr);
    setImageFileFilter(chooser);
    chooser.setAcceptAllFileFilterUsed(true);
    // Image filters are offered, but the accept-all filter starts selected so directories and
    // classifier files stay visible.
    chooser.setFileFilter(chooser.getAcceptAllFileFilter());
    if(getPath)chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
    else chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    
    JTextField src = (JTextField) e.getSource();
    String path = "";
    
    while(path.isEmpty() && !cancelled) {
      int chooserOutput;
      
      //Use different dialog depending on context
      if (Parameters.classifierOwriteCheck && fileSel) chooserOutput = chooser.showSaveDialog(chooser);
      else chooserOutput = chooser.showOpenDialog(chooser);
      switch (chooserOutput) {
      case JFileChooser.APPROVE_OPTION:
        File file = chooser.getSelectedFile();
        // In path mode a chosen file yields its parent directory and a chosen directory is kept as
        // is. In file mode an empty result from checkFile makes the loop ask again.
        if(getPath)
          if(file.isFile())
            path = file.getParent();
        else path = file.toString();
        else {      //File chosen
          path = ClassifierFile.checkFile(file);
        }
        if (!path.isEmpty()) {
          // The previous text is kept so that a changed classifier name leaves the former one
          // under OLD_CLASSIFIER_NAME.
          String oldPath = src.getText();       //temporarily store the previous path
          src.setText(path);
          Parameters.setPath(key, path);
          
          if (Parameters.useSingleDir) {     /**< use path of one directory for the other two */
            Parameters.setPath(Key.GT_DIR, path);
            Parameters.setPath(Key.OUTPUT_A, path);
          }
          // Later ImageJ open dialogs start in the chosen directory.
          OpenDialog.setDefaultDirectory(path);
          if (key == Key.CLASSIFIER_NAME) {
            Parameters.setPath(Key.OLD_CLASSIFIER_NAME, oldPath);
          }
        }
        break;
      case JFileChooser.CANCEL_OPTION:
        cancelled = true;
        break;
      }
    }
  }
    
  public MouseInputAdapter pathListener = new MouseInputAdapter() {
    public void mouseClicked(MouseEvent e) {
      click(e, true);
    } 
  };
  
  /**
   * Patterns reach Parameters only when the field loses focus. The stored key is the pane's
   * current key at that moment.
   */
  public FocusAdapter pattInListener = new FocusAdapter() {
    public void focusLost(FocusEvent e){
      JTextField src = (JTextField) e.getSource();
      Parameters.setPattern(key, src.getText());
    }
  };
  
  public FocusAdapter pattExListener = new FocusAdapter() {
    public void focusLost(FocusEvent e){
      JTextField src = (JTextField) e.getSource();
      Parameters.setPattern(Key.GT_DIR, src.getText());
    }
  };
  
  private void textFocusSetup(JTextField field, FocusListener listener) {
    field.addFocusListener(listener);
  }
  
  public MouseInputAdapter fileListener = new MouseInputAdapter() {
    public void mouseClicked(MouseEvent e) {
      click(e, false);
    } 
  };
}
