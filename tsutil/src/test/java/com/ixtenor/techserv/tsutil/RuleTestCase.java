package com.ixtenor.techserv.tsutil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import com.ixtenor.common.RulesEngine;
import com.ixtenor.dataclasses.bsicommon.WorkflowProfile;
import com.ixtenor.util.DarUtil;
import com.ixtenor.util.DatabaseInfo;

/**
 * Base of the tests: each test runs inside a workflow rule started the way the suite starts one,
 * with the stand-in rules engine, a data root (with its config folder) and a log folder of its own.
 */
public abstract class RuleTestCase {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	protected File dataRoot;
	protected File configFolder;
	protected File logFolder;
	protected WorkflowProfile profile;
	protected RulesEngine engine;
	protected RuleContext ruleContext;

	/** The rule's name; its settings file is {@code <name>.properties} in the config folder. */
	protected String ruleName() {
		return "TestRule";
	}

	@Before
	public void setUpFolders() throws Exception {
		dataRoot = temp.newFolder("custom");
		configFolder = new File(dataRoot, "config");
		configFolder.mkdirs();
		logFolder = temp.newFolder("logs");
		System.setProperty("tsutil.stub.customRoot", dataRoot.getPath());
		System.setProperty("tsutil.stub.logFolder", logFolder.getPath());
	}

	/** Starts the rule with the given parameter values (name, value, name, value...), as the README's engine does. */
	protected RuleContext startRule(String... nameValues) throws Exception {
		engine = RulesEngine.forWorkflowRule(ruleName(), nameValues);
		profile = (WorkflowProfile) engine.getRuleProfile();
		ruleContext = new Util().ruleInit(profile, engine, ruleName() + ".bsi", ruleName(), "TEST", "1.0");
		return ruleContext;
	}

	/** Writes the rule's properties file. */
	protected File writeProperties(Map<String, String> values) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : values.entrySet())
			sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		File f = new File(configFolder, ruleName() + ".properties");
		org.apache.commons.io.FileUtils.writeStringToFile(f, sb.toString(), "UTF-8");
		return f;
	}

	/** Runs one statement with its parameters on the stand-in's database. */
	protected static void sql(String sql, Object... params) throws Exception {
		try (Connection con = DarUtil.getConnectionFromCommonPool(new DatabaseInfo());
				PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			ps.execute();
		}
	}

	@After
	public void endRule() {
		while (Util.hasRuleContext())
			new Util().ruleEnd();
	}
}
