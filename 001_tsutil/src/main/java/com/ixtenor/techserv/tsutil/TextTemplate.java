package com.ixtenor.techserv.tsutil;

import java.io.File;
import java.io.IOException;

/**
 *
 * Generates text based on a template, using the section and token replacement
 * mechanism of {@code ComplexEmail}.
 *
 */
@Deprecated
public abstract class TextTemplate extends ComplexEmail {

	/**
	 * Tag of the text section in the template.
	 */
	final private static String textTag = "Text";

	/**
	 *
	 * Builds the structure of the template.
	 *
	 * @throws Exception
	 *             Thrown if something goes wrong
	 */
	abstract protected void buildStructure() throws Exception;

	/**
	 * The file receives exactly the text that generateToString returns.
	 */
	public void generateToFile(File outputFile) throws RuleError, IOException, Exception {
		FileUtil.writeStringToFile(outputFile, this.generateToString());
	}

	/**
	 * The sections are stored as body sections, so parseTemplateText loads each one from the
	 * extracted "Text" body.
	 */
	public void setTextSections(TextSection[] sections) {
		this.setBodySections(sections);
	}

	@Override
	protected void parseTemplateText() throws Exception {
		Log.beginLibTrace();

		try {
			this.getComponents().clear();

			// When the template text is empty, the template body is not updated before the
			// sections load.
			if (!Util.isEmpty(this.getTemplateText())) {
				this.setTemplateBody(ComplexEmail.extractSection(this.getTemplateText(), this.textTag()));
			}

			// extract the body template sections from all the text sections
			for (TextSection section : this.getBodySections()) {
				// The body must be extracted before this loop runs, because each section cuts its
				// own part out of that body.
				section.loadSectionTemplate(this.getTemplateBody());
			}
		} finally {
			Log.endLibTrace();
		}
	}

	public void loadTextTemplateFile(File filePath) throws Exception {
		// properties and sections of the output text message are established from the
		// template and then data is inserted based on the token substitution
		// mechanism. These extractions and conversions are all handled in the parent
		// classes and does not need to be duplicated here
		this.loadEmailTemplateFile(filePath);
	}

	/**
	 * Generates a text from the template.
	 *
	 * @return Text message body, as a {@code String}.
	 *
	 * @throws Exception
	 *             Thrown if something goes wrong
	 */
	public String generateToString() throws Exception {
		return this.generateBody();
	}

	public void loadTextTemplateFromString(String text) throws Exception {
		// properties and sections of the output text message are established from the
		// template and then data is inserted based on the token substitution
		// mechanism. These extractions and conversions are all handled in the parent
		// classes and does not need to be duplicated here
		this.loadEmailTemplateText(text);
	}

	/**
	 * Returns the text section tag.
	 *
	 * @return the text section tag
	 */
	public String textTag() {
		// This is the constant "Text", used to find the body section in the template.
		return TextTemplate.textTag;
	}

}
