package com.ixtenor.techserv.tsutil;

/**
 * Enumerated type of the various ruletypes.
 *
 */
public enum RuleType
{
	/**
	 * Each constant carries a display text for getDescription.
	 */
	ALERT("Alert"), VALIDATION("Validation"), WORKFLOW("Workflow"), INVOICEAUDIT(
			"Invoice Audit"), EXPORTMAPPERSCRIPT(
			"Export Mapper Script"), IMPORTMAPPERSCRIPT("Import Mapper Script");

	private String description;

	private RuleType(String description)
	{
		this.description = description;
	}

	/**
	 * Providing a description string for the ruletype. EG., "Workflow", "Alert"...
	 *
	 * @return Description of the ruletype
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * The string-to-constant lookup is delegated to EnumUtil, which may throw RuleError.
	 */
	public static RuleType create(String value) throws RuleError
	{
		return EnumUtil.getEnumForString(RuleType.class, value);
	}
}
