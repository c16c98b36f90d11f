package com.ixtenor.techserv.tsutil.email;

import com.ixtenor.techserv.tsutil.FileUtil;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleError;

import java.io.File;
import java.io.IOException;

/**
 * This abstract class provides a framework for generating delimited text
 * values from a template file. For the most part the content of the file
 * will be copied directly to the output document. When the template file
 * has a section marked with the text tag, only the content within the
 * tags will be copied to the final output document.
 * <p>   
 * <p>TODO:
 * All of this stuff is very specific to text. Should probably set up
 * a text-specific set of construct classes that are derrived from
 * the abstract classes. Or have some kind of registration mechanism
 * where the tag is registers with the TextTemplate for the section
 * type. Or maybe we should allow externalization templates to specify
 * section tags where attributes tie directly to the section class names.
 * This would allow recursive structures.<br>
 * Sample:<br> 
 * <pre><Section Name="value">Default Content</Section></pre>
 * </p>
 * 
 * @deprecated
 */
@Deprecated
public abstract class TextTemplate extends ComplexEmail {
    /**
     * Only the content inside this tag becomes the template body.
     */
    private static final String textTag = "Text";

    /**
     * The custom construct must override this method and set the
     * bodySections variable according to the content in the template.
     * <p>
     * TODO: See if we can generalize this to support a wider range
     * of possible configurations.
     * </p>
     * 
     * @throws Exception
     */
    protected abstract void buildStructure() throws Exception;
    
    
    /**
     * This method writes the contents of the generated text to a file.
     * @param outputFile
     * @throws IOException 
     * @throws RuleError 
     */
    public void generateToFile(File outputFile) throws RuleError, IOException, Exception {
        FileUtil.writeStringToFile(outputFile, generateToString());
    }

    
    /**
     * This method is called during the parsing of the template. It provides
     * the ability for the generating class to dynamically populate the text
     * sections from within the file. Use this approach when a complex relationship
     * exists between sections in the email or the content of the template is fairly
     * static and unlikely to change.
     * 
     * @param sections
     */
    public void setTextSections(TextSection[] sections) {
        setBodySections(sections);
    }
    
    @Override
    protected void parseTemplateText() throws Exception {
        Log.beginLibTrace();
        try {
            getComponents().clear();
            // With empty template text, the previous body is kept rather than cleared.
            if (!Util.isEmpty(getTemplateText())) {
                setTemplateBody(extractSection(getTemplateText(), getFormattedTag(textTag())));
            }
            for (TextSection section : getBodySections()) {
                section.loadSectionTemplate(getTemplateBody());
            }
        } finally {
            Log.endLibTrace();
        }
    }

    /**
     * This method provides the ability to override the load template
     * because this file is of a different type.
     * @param filePath
     * @throws Exception
     */
    public void loadTextTemplateFile(File filePath) throws Exception {
        loadEmailTemplateFile(filePath);
    }

    /**
     * Generates the body text from the loaded template.
     */
    public String generateToString() throws Exception {
        // The output is the body only; the template's subject is not included.
        return generateBody();
    }

    /**
     * Loads the template from the given text.
     * @param text
     * @throws Exception
     */
    public void loadTextTemplateFromString(String text) throws Exception {
        loadEmailTemplateText(text);
    }

    /**
     * Parsing calls this instead of reading the constant, so a subclass can override it to use a
     * different tag.
     */
    public String textTag() {
        return textTag;
    }
}
