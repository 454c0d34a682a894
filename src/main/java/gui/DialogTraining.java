/*
 * Builds a mode-switching window for training, analysis and validation, and runs the selected job
 * when Run is pressed. Its controls write straight into static `Parameters` fields and keyed
 * storage, which the processing classes read later. In training, a `Processor` loads ground truth
 * and matching images and overlays ROIs. A small non-modal dialog then waits for the user to
 * accept before a Weka dataset is built and trained. Analysis runs an `Analyzer` over the loaded
 * images, and validation does the same and then compares the segmentation with ground truth. The
 * `mode` field is set by the radio-button listeners and read by `actionPerformed` and by the
 * confirm dialog's Yes handler.
 */
package gui;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;
import ZalteTra.StrDefs;
import ZalteTra.util.ClassifierFile;

import gui.components.ButtonGrp;
import gui.components.DoubleSpinner;
import gui.components.PathSelectionPane;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.process.ImageStatistics;

import inputprocessor.Analyzer;
import inputprocessor.Processor;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import weka.core.Instances;

/**
 * The constructor builds and shows a separate `JDialog` (`trainingPane`) rather than filling this
 * one; this object holds the run state and listens to the Run button.
 */
public class DialogTraining extends JDialog implements ActionListener {

    private static final long serialVersionUID = 1L;

    /**
     * Passed to every new `Processor` and `PathSelectionPane`.
     */
    private Parameters params;
    private JTextField patternLab = new JTextField();
    /**
     * `img`, `gt` and `segmented` hold the data of the most recent run and are replaced on each
     * Run.
     */
    private ImagePlus img;
    private ImagePlus gt;
    private ImagePlus segmented;
    /**
     * Recreated by `getGTandImg` and by `runAnalysis`; the confirm dialog's handlers act on
     * whichever instance is current when they fire.
     */
    private Processor processor;

    private ButtonGrp startinfo;
    private JButton startBtn = new JButton("Run");
    private JButton saveBtn = new JButton("Save");
    private JButton loadBtn = new JButton("Load");
    private JButton infoBtn = new JButton("About");
    private JRadioButton btnTraining = new JRadioButton(StrDefs.TRAINING);
    private JRadioButton btnAnalysis = new JRadioButton(StrDefs.ANALYSIS, true);
    private JRadioButton btnValidation = new JRadioButton(StrDefs.EVALUATION);

    /**
     * Starts as ANALYSIS to match the preselected `btnAnalysis`; afterwards it is changed only by
     * the radio-button listeners.
     */
    private RunningMode mode = RunningMode.ANALYSIS;

    private PathSelectionPane fileDirSel;
    private PathSelectionPane labelDirSel;
    private PathSelectionPane resultDirSel;
    private PathSelectionPane labelDirSel_V;
    private PathSelectionPane resultDir_V;
    /**
     * Holds the pixel-size and islet-size spinners, which are hidden in training and validation
     * modes.
     */
    private JPanel spinners;

    /**
     * Raises the current ImageJ image window, or else the window titled with the stored old
     * training title; if neither exists, nothing is raised.
     */
    private void windowToFront(Parameters params) {

        // `oldTitle` is dereferenced only when there is no current image, so in that case
        // `getOldTitle` must not return null.
        String oldTitle = Parameters.getData(Key.IN_TRAINING).getOldTitle();
        ImagePlus cur = WindowManager.getCurrentImage();
        // check if old training image title is stored

        if (cur != null) {
            String t = cur.getTitle();
            WindowManager.toFront((Frame) WindowManager.getWindow(t));
        } else if (!oldTitle.isEmpty()) {
            WindowManager.toFront((Frame) WindowManager.getWindow(oldTitle));

        }
    }

    // it holds machine learning alg.
    private void confirm(JButton startBtn) {
        // A null owner gives an ownerless dialog, and `false` makes it non-modal, so `confirm`
        // returns at once and training starts later from the Yes handler.
        Frame f = null;
        JDialog dialog = new JDialog(f, "Confirm data", false);
        // Closing the window from its title bar acts like Cancel: Run is enabled again and the
        // pending processor work is cancelled.
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                startBtn.setEnabled(true);
                processor.cancel();

                super.windowClosing(e);
            }
        });

        Container cp = dialog.getContentPane();
        cp.setLayout(new BorderLayout());
        JLabel l = new JLabel(StrDefs.CONFIRM_DATA_SEL);
        cp.add(l, BorderLayout.NORTH);
        JPanel p = new JPanel();
        p.setLayout(new FlowLayout());

        JButton yes = new JButton(StrDefs.USE_DATA);
        yes.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The mode is read when Yes is clicked, not when the dialog opened, because the
                // non-modal dialog lets the user switch modes meanwhile; only TRAINING leads to
                // dataset building and training.
                dialog.dispose();
                if (mode == RunningMode.TRAINING) {
                    Instances set = processor.datasetForTraining();
                    processor.wekaTrainer(set, startBtn);
                }
            }
        });
        p.add(yes);
        JButton no = new JButton(StrDefs.CANCEL_SEL);
        no.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Cancel restores the Run button and cancels the processor before closing.
                startBtn.setEnabled(true);
                processor.cancel();
                dialog.dispose();
            }
        });
        p.add(no);
        cp.add(p, BorderLayout.SOUTH);
        dialog.pack();
        // A null reference centres the dialog on the screen.
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
        dialog.toFront();

    }

    private boolean classFileExist() {
        return new File(Parameters.getPath(Key.CLASSIFIER_NAME)).exists();
    }

    /**
     * Returns false only when the same-directory check fails. In the first branch this method does
     * not set `classifierConfirmed` itself, and the caller reads that flag rather than this
     * result.
     */
    private boolean confirmClassifier() {
        boolean result = true;

        if ((classFileExist() && !Parameters.classifierConfirmed)) {
            ClassifierFile.checkFile(new File(Parameters.getPath(Key.CLASSIFIER_NAME)));
        } else {
            // classifier was initialized correctly or classifier
            // file does not exist and will be created
            Parameters.classifierConfirmed = true;
        }

        // When training images and labels share one folder and no GT pattern is given, the two
        // sets cannot be told apart. The error also resets the confirmation, so the classifier
        // check runs again on the next Run.
        if (Parameters.getPath(Key.IN_TRAINING).equals(Parameters.getPath(Key.GT_DIR)) &&
                Parameters.getPattern(Key.GT_DIR).equals("")) {
            IJ.error(StrDefs.SAME_DIR_ERROR);
            Parameters.classifierConfirmed = false;
            result = false;
        }
        return result;
    }

    /**
     * Builds a fresh `Processor`, loads ground truth, then loads the images named by the GT slice
     * labels so that `img` follows the GT's order. `getGT` must return non-null, or
     * `getStatistics` throws a `NullPointerException`.
     */
    private void getGTandImg() {
        processor = new Processor(params, mode);
        gt = processor.getGT();

        ImageStatistics stats = gt.getStatistics();
        // A GT stack whose maximum is 1 is treated as binary: the EXO level is dropped and ISL is
        // mapped to 1. For example, a mask holding only 0 and 1 ends up with ISL as its single
        // label value.
        if (stats.max == 1) {// binary
            Parameters.gtMap.remove(Parameters.GT.EXO);
            Parameters.gtMap.put(Parameters.GT.ISL, 1);

        }
        img = processor.getImg(gt.getStack().getSliceLabels());
    }

    /**
     * A null name list is passed on to `getImg`.
     */
    private void runAnalysis() {
        runAnalysis(null);
    }

    private void runAnalysis(String[] gtNames) {
        // `gtFromImageName` is cleared while images load and analysis runs. The saved value is put
        // back inside the non-empty branch.
        Parameters.resetGTLevels();
        boolean saveGTFlag = Parameters.gtFromImageName;
        Parameters.gtFromImageName = false;
        windowToFront(params);
        processor = new Processor(params, mode);
        img = processor.getImg(gtNames);
        if (img != null && img.getStack().getSize() != 0) {
            try {
                // In analysis mode the returned segmentation is not kept.
                new Analyzer(img, mode).analyzer();
            } catch (IOException e) {
                IJ.error("Classifier not found");
            }
            Parameters.gtFromImageName = saveGTFlag;
        }
    }

    private void runValidation() {
        // Points the VALIDATION path at the analysis output folder before loading, so it follows
        // any change made in the result pane.
        Parameters.setPath(Key.VALIDATION, Parameters.getPath(Key.OUTPUT_A));
        getGTandImg();
        if (img != null && img.getStack().getSize() != 0) {
            try {
                segmented = new Analyzer(img, mode).analyzer();
                // `validator` runs only on a non-null segmentation, comparing it with the `gt`
                // loaded by `getGTandImg`.
                if (segmented != null) { // null when the segmentation failed
                    processor.validator(gt, segmented);
                }
            } catch (IOException e) {
                IJ.error("Classifier not found");
            }
        }
    }

    /**
     * Run is disabled with a progress label while a job runs; `startBtnEnable` restores the "Run"
     * text.
     */
    private void startBtnDisable(String text) {
        startBtn.setEnabled(false);
        startBtn.setText(text);
    }

    private void startBtnEnable() {
        startBtn.setEnabled(true);
        startBtn.setText("Run");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the Run button is handled here; every open ImageJ window is closed before each run.
        if (e.getSource() == startBtn) {
            WindowManager.closeAllWindows();
            switch (mode) {
                case TRAINING:
                    // In single-folder mode the GT directory is made to follow the training input
                    // folder.
                    if (Parameters.useSingleDir) {
                        Parameters.setPath(Key.GT_DIR, Parameters.getPath(Key.IN_TRAINING));
                    }
                    // The return value is not used; whether to proceed is read from the static
                    // flag the call may have set.
                    confirmClassifier();
                    if (Parameters.classifierConfirmed) {

                        // Run stays disabled until the confirm dialog's Yes, Cancel or close
                        // handlers, or the empty-load branch below, enable it again.
                        startBtn.setEnabled(false);
                        windowToFront(params);
                        getGTandImg();
                        // When no images were loaded, Run is restored and the confirm dialog is
                        // never shown.
                        if (img == null || img.getStackSize() == 0) {
                            startBtnEnable();
                            return;
                        }
                        // ROIs are drawn on the images so the user can inspect the pairing before
                        // confirming.
                        processor.roisToOverlay(gt, img);
                        confirm(startBtn);
                    }

                    break;
                case ANALYSIS:
                    startBtnDisable("Running..");
                    runAnalysis();
                    startBtnEnable();
                    break;
                case VALIDATION:
                    // Validation in single-folder mode takes its GT from the evaluation input
                    // folder instead of the training one.
                    if (Parameters.useSingleDir) {
                        Parameters.setPath(Key.GT_DIR, Parameters.getPath(Key.IN_EVAL));
                    }
                    startBtnDisable("Running..");
                    runValidation();
                    startBtnEnable();
                    break;
            }
        }

    }

    /**
     * Prefers the current classifier name over the old one; if neither file exists, an error is
     * shown and the pane keeps its path.
     */
    private void testExistClassifier(PathSelectionPane pane) {
        File newClasf = new File(Parameters.getPath(Key.CLASSIFIER_NAME));
        File oldClasf = new File(Parameters.getPath(Key.OLD_CLASSIFIER_NAME));

        if (!(newClasf.exists() || oldClasf.exists())) {
            IJ.error("You have to select an existing classifier!");

        } else {
            pane.setPath(newClasf.exists() ? Key.CLASSIFIER_NAME : Key.OLD_CLASSIFIER_NAME);
        }
    }

    /**
     * Builds a labelled spinner ranging from 0 to `lim` in steps of `inc`. Each change is stored
     * with `setDouble` under `key`, and for PIXSIZE and THRDIAM it is also copied as a float into
     * the matching static field.
     */
    private JPanel spinnerPane(String prompt, double init, double lim, double inc, Key key, String units) {
        JPanel pane = new JPanel(new MigLayout("ins 0"));
        JLabel label = new JLabel(prompt);

        pane.add(label);
        DoubleSpinner spinner = new DoubleSpinner(init, 0, lim, inc);

        spinner.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                // The float casts narrow the value, so, for example, a pixel size of 0.33 is
                // stored in `dXpixNorm` as the nearest float.
                double val = spinner.get();
                switch (key) {

                case PIXSIZE:
                    Parameters.dXpixNorm = (float)val;
                    break;
                case THRDIAM:
                    Parameters.thrDiam = (float)val;
                    break;
                default:
                    break;

                }
                Parameters.setDouble(key, val);
            }
        });

        // add focus listener to avoid old value left in editor
        JSpinner.NumberEditor numEditor = (JSpinner.NumberEditor) spinner.getEditor();
        // Text typed into the editor is committed on focus loss by the listener below.
        JTextField editor = numEditor.getTextField();

        editor.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {

                // `parseDouble` expects a '.' decimal point, which matches the English format
                // locale set in the constructor; non-numeric text throws `NumberFormatException`
                // here.
                String str = editor.getText().trim();
                double val = Double.parseDouble(str);
                spinner.set(val);
            }
        });

        pane.add(spinner);
        pane.add(new JLabel(units), "wrap 1");
        return pane;
    }

    /**
     * Assigns the `spinners` field, which the radio-button listeners later show and hide, so this
     * must run before those listeners fire.
     */
    private JPanel getParamPane() {
        JPanel pane = new JPanel();
        pane.setLayout(new MigLayout("ins 0, wrap 1", "[left, grow, fill, push]"));

        spinners = new JPanel(new MigLayout("ins 0", "[center, grow][center, grow]"));

        // Pixel size ranges from 0 to 9.99 µm in 0.01 steps; islet size ranges from 0 to 500 µm in
        // steps of 10.
        JPanel pixSizePane = spinnerPane("Pixel size:", Parameters.dXpixNorm, 9.99, 0.01,
                Key.PIXSIZE, "\u00b5m");

        JPanel thrDiamPane = spinnerPane("Islet size>", Parameters.thrDiam, 500, 10,
                Key.THRDIAM, "\u00b5m");
        spinners.add(pixSizePane);
        spinners.add(thrDiamPane);
        pane.add(spinners);

        JPanel opPane = new JPanel(new MigLayout("ins 0", "[][grow, fill, push]"));
        opPane.add(new JLabel("Operator"), "");
        JTextField op = new JTextField(Parameters.operator);
        // The operator name is committed only when the field loses focus, both to the static field
        // and to persistent storage.
        op.addFocusListener(new FocusAdapter() {

            @Override
            public void focusLost(FocusEvent e) {
                String s = op.getText();
                Parameters.operator = s;
                Parameters.storage.putString(Key.OPERATOR, s);
            }

        });
        opPane.add(op, "growx, push");
        pane.add(opPane);
        return pane;
    }

    public DialogTraining(Parameters params, RunningMode defaultMode) {
        this.params = params;
        // set same locale for all analysis
        Locale.setDefault(Locale.Category.FORMAT, Locale.ENGLISH);
        try {
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (ClassNotFoundException | InstantiationException
                | IllegalAccessException | UnsupportedLookAndFeelException e1) {
            e1.printStackTrace();
        }
        // Validation output defaults to the analysis output folder, with an "_EVAL" pattern.
        Parameters.setPath(Key.VALIDATION, Parameters.getPath(Key.OUTPUT_A));
        Parameters.setPattern(Key.VALIDATION, "_EVAL");

        JDialog trainingPane = new JDialog();
        trainingPane.setLayout(new MigLayout("wrap 1", "grow, fill, push", ""));
        trainingPane.setTitle("ZalteTra");

        // The `ButtonGroup` makes the three mode buttons mutually exclusive, while `modeSel` is
        // the container that is added to the window.
        ButtonGroup modeSelRadio = new ButtonGroup();
        modeSelRadio.add(btnTraining);
        modeSelRadio.add(btnValidation);
        modeSelRadio.add(btnAnalysis);

        ButtonGrp modeSel = new ButtonGrp();

        modeSel.add(btnTraining);
        modeSel.add(btnValidation);
        modeSel.add(btnAnalysis);
        trainingPane.add(modeSel);

        boolean fileSel = false;
        Key key = null;
        // `defaultMode` picks the initial input key; any other value throws an
        // `IllegalStateException`.
        switch (defaultMode) {
            case TRAINING:
                key = Key.IN_TRAINING;
                break;
            case ANALYSIS:
                key = Key.IN_ANALYSIS;
                break;
            case VALIDATION:
                key = Key.IN_EVAL;
                break;
            default:
                throw new IllegalStateException("defaultMode not defined");

        }
        // Single-folder mode adds a GT pattern field to the input pane, since labels live beside
        // the images.
        if (Parameters.useSingleDir) {
            fileDirSel = new PathSelectionPane(params, StrDefs.INPUT_FOLDER_A, key,
                    "Image pattern", "", fileSel, "GT pattern");
        } else {
            fileDirSel = new PathSelectionPane(params, StrDefs.INPUT_FOLDER_A, key,
                    "Image pattern", "", fileSel);
        }
        trainingPane.add(fileDirSel);

        JPanel paramPane = getParamPane();
        trainingPane.add(paramPane);

        PathSelectionPane classifierSel = new PathSelectionPane(
                params,
                StrDefs.CLASSIFIER_READ,
                Key.CLASSIFIER_NAME, StrDefs.CLASSIFIER_SEL_TOOLTIP, true);
        trainingPane.add(classifierSel);
        // Both result panes are bound to `OUTPUT_A`, one shown on the analysis card and one on the
        // validation card.
        resultDirSel = new PathSelectionPane(params, StrDefs.OUTPUT_FOLDER_A, Key.OUTPUT_A,
                "File suffix", StrDefs.OUTPUT_PATH_TIP, false);
        resultDir_V = new PathSelectionPane(params, StrDefs.OUTPUT_FOLDER_V, Key.OUTPUT_A,
                "File suffix", StrDefs.OUTPUT_PATH_TIP, false);

        CardLayout cards = new CardLayout();
        JPanel panels = new JPanel(cards);

        JPanel analysisPanel = new JPanel();
        analysisPanel.setLayout(new MigLayout("ins 0, wrap 1", "grow, fill, push", ""));
        JPanel trainingPanel = new JPanel();
        trainingPanel.setLayout(new MigLayout("ins 0, wrap 1", "grow, fill, push", ""));
        JPanel validationPanel = new JPanel();
        validationPanel.setLayout(new MigLayout("ins 0, wrap 1", "grow, fill, push", ""));

        // With separate folders, the training and validation cards each get a label-folder pane.
        // In single-folder mode `labelDirSel` is null and `labelDirSel_V` stays unset, which the
        // listeners check before use.
        if (!Parameters.useSingleDir) {
            labelDirSel = new PathSelectionPane(params, StrDefs.LABEL_FOLDER, Key.GT_DIR,
                    StrDefs.LABEL_PATH_TOOLTIP, false);
            labelDirSel_V = new PathSelectionPane(params, StrDefs.LABEL_FOLDER, Key.GT_DIR,
                    StrDefs.LABEL_PATH_TOOLTIP, false);

            trainingPanel.add(labelDirSel);
            validationPanel.add(labelDirSel_V);
        } else {
            labelDirSel = null;
        }
        JLabel text = new JLabel(StrDefs.HELP_CONTOURS);
        text.setLayout(new MigLayout("ins 0", ""));

        analysisPanel.add(resultDirSel);

        analysisPanel.add(text);
        validationPanel.add(resultDir_V);

        // Cards are named by `RunningMode.toString()`, the same key that `cards.show` uses.
        panels.add(analysisPanel, RunningMode.ANALYSIS.toString());
        panels.add(trainingPanel, RunningMode.TRAINING.toString());
        panels.add(validationPanel, RunningMode.VALIDATION.toString());

        trainingPane.add(panels);
        startBtn.setBackground(Color.GREEN);
        startinfo = new ButtonGrp();
        startBtn.addActionListener(this);
        startinfo.vSetup(startBtn, infoBtn);
        trainingPane.add(startinfo);
        trainingPane.pack();

        // Shows the ANALYSIS card because `mode` starts there; the `doClick` calls at the end
        // switch it for other default modes.
        cards.show(panels, this.mode.toString());

        trainingPane.setVisible(true);
        // events
        btnAnalysis.addActionListener(new ActionListener() {

            // Analysis reads an existing classifier, so overwrite checking and resize-on-read are
            // off and the classifier's existence is tested.
            public void actionPerformed(ActionEvent e) {
                mode = RunningMode.ANALYSIS;
                spinners.setVisible(true);
                Parameters.classifierOwriteCheck = false;
                Parameters.resizeOnRead = false;
                fileDirSel.setTitle(StrDefs.INPUT_FOLDER_A);
                classifierSel.setTitle(StrDefs.CLASSIFIER_READ);
                testExistClassifier(classifierSel);
                fileDirSel.setKey(Key.IN_ANALYSIS);
                cards.show(panels, mode.toString());
            }
        });
        btnTraining.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Training writes the classifier, so its existence is not tested, overwrite
                // checking is on and images are resized on read.
                mode = RunningMode.TRAINING;
                spinners.setVisible(false);
                Parameters.classifierOwriteCheck = true;
                Parameters.resizeOnRead = true;
                fileDirSel.setKey(Key.IN_TRAINING);
                fileDirSel.setTitle(StrDefs.INPUT_FOLDER_TV);
                if (labelDirSel != null) {
                    labelDirSel.setGTPattern(Key.GT_DIR);
                }
                classifierSel.setTitle(StrDefs.CLASSIFIER_WRITE);
                cards.show(panels, mode.toString());
            }
        });
        btnValidation.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Validation reads an existing classifier like analysis, but hides the spinners
                // and uses the evaluation input key.
                mode = RunningMode.VALIDATION;
                spinners.setVisible(false);
                Parameters.classifierOwriteCheck = false;
                Parameters.resizeOnRead = false;
                classifierSel.setTitle(StrDefs.CLASSIFIER_READ);
                fileDirSel.setTitle(StrDefs.INPUT_FOLDER_TV);
                testExistClassifier(classifierSel);
                fileDirSel.setKey(Key.IN_EVAL);

                if (labelDirSel_V != null) {
                    labelDirSel_V.setGTPattern(Key.GT_DIR);
                }
                cards.show(panels, mode.toString());

            }
        });

        infoBtn.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                IJ.showMessage("About", StrDefs.ABOUT);
            }
        });
        // `doClick` fires the listeners so that the mode, input key, titles and card match
        // `defaultMode`. ANALYSIS needs no click because the fields already start in that state.
        if (defaultMode == RunningMode.TRAINING) {
            btnTraining.doClick();
        } else if (defaultMode == RunningMode.VALIDATION) {
            btnValidation.doClick();
        }
    }
}
