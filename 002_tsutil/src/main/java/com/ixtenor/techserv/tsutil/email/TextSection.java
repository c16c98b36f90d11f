/*
 * Represents one tagged part of a text template. loadSectionTemplate cuts out the text enclosed by
 * this section's formatted tag, and generate fills that text's tokens from a value map. A default
 * BaseTokenReplacer with auto-registration is installed at construction. Subclasses can suppress
 * output by overriding checkConditions. The section text must be loaded or set before generate
 * runs, since it starts out null.
 */
package com.ixtenor.techserv.tsutil.email;

import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;

import java.util.Map;

public class TextSection {

    protected String sectionTemplateText;
    protected BaseTokenReplacer tokenReplacer;
    protected String                sectionTag;

    public TextSection(String tag) {
        super();
        setSectionTag(tag);
        BaseTokenReplacer defaultTokenReplacer = new BaseTokenReplacer();
        defaultTokenReplacer.setAutoRegisterTokens(true);
        setTokenReplacer(defaultTokenReplacer);
    }
    
    /**
     * Returns the tag in ComplexEmail's formatted form, which is the form extractSection searches
     * for.
     */
    public String sectionTag() throws Exception {
        return ComplexEmail.getFormattedTag(getSectionTag());
    }
    
    public void loadSectionTemplate(String templateText) throws Exception {
        Log.beginLibTrace(templateText);
        try {
            setSectionTemplateText(ComplexEmail.extractSection(templateText, sectionTag()));
        } finally {
            Log.endLibTrace();
        }
    }
    
    /**
     * Returns an empty string when the condition check fails. When no replacer is set, the raw
     * section text is returned unchanged.
     */
    protected String generate(Map<String, Object> values) throws Exception {
        String retValue = "";
        Log.beginLibTrace();
        try {
            if (checkConditions(values)) {
                BaseTokenReplacer tr = getTokenReplacer();
                if (tr != null) {
                    // The replacer is given this call's values before replacing, so the output
                    // reflects the map passed in.
                    tr.setValues(values);
                    retValue = tr.replaceTokens(getSectionTemplateText());
                } else {
                    retValue = getSectionTemplateText();
                }
            } else {
                Log.libTrace("Section will not be generated because condition check failed: " + getSectionTag());                
            }
        } finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }
    
    /**
     * The default hook accepts every map; a subclass returns false to leave its section out.
     */
    protected boolean checkConditions(Map<String, Object> values) throws Exception {
        return true;
    }
    
    //------------------
    // Accessors
    //------------------
    
    public String getSectionTemplateText() {
        return sectionTemplateText;
    }

    public void setSectionTemplateText(String newValue) {
        sectionTemplateText = newValue;
    }

    public BaseTokenReplacer getTokenReplacer() {
        return tokenReplacer;
    }

    public void setTokenReplacer(BaseTokenReplacer newValue) {
        tokenReplacer = newValue;
    }

    public String getSectionTag() {
        return sectionTag;
    }

    public void setSectionTag(String sectionTag) {
        this.sectionTag = sectionTag;
    }
}
