-- Suite tables and columns that the library's jobs touch (tsutil host stand-in), H2 in MSSQLServer mode.
-- Keys are plain INT columns: new keys come from the CurrentId table (tableName, next_id), see DataMapper.nextId.

CREATE TABLE IF NOT EXISTS LongComments (
	comments_id INT PRIMARY KEY,
	originTableName VARCHAR(1000000),
	originColumnName VARCHAR(1000000),
	comments VARCHAR(1000000),
	changeBy VARCHAR(1000000),
	lastChange TIMESTAMP
);
CREATE TABLE IF NOT EXISTS Entity (
	entity_eid INT PRIMARY KEY,
	name VARCHAR(1000000),
	shortName VARCHAR(1000000),
	entityNumber VARCHAR(1000000),
	entityType_cd VARCHAR(1000000),
	status_cd VARCHAR(1000000),
	folder_cd VARCHAR(1000000),
	logicalGroup_id INT,
	federalNumber VARCHAR(1000000),
	changeBy VARCHAR(1000000),
	lastChange TIMESTAMP
);
CREATE TABLE IF NOT EXISTS Users (
	user_id INT PRIMARY KEY,
	loginName VARCHAR(1000000),
	userName VARCHAR(1000000),
	inactive VARCHAR(1000000),
	lockedOut VARCHAR(1000000),
	expirationDate TIMESTAMP,
	lastLoginDate TIMESTAMP,
	changeBy VARCHAR(1000000),
	lastChange TIMESTAMP
);
CREATE TABLE IF NOT EXISTS Tabs (
	tab_id INT PRIMARY KEY,
	description VARCHAR(1000000),
	module_id INT,
	parentTab_id INT,
	allowMultipleRecords VARCHAR(1000000),
	guidString VARCHAR(1000000)
);
CREATE TABLE IF NOT EXISTS UserHomePageTab (
	userHomePageTab_id INT PRIMARY KEY,
	user_id INT,
	tab_id INT
);
CREATE TABLE IF NOT EXISTS UserHomePageTab_Widget (
	userHomePageTab_Widget_id INT PRIMARY KEY,
	userHomePageTab_id INT
);
CREATE TABLE IF NOT EXISTS UserFieldProfile (
	userFieldProfile_id INT PRIMARY KEY,
	tab_id INT,
	module_id INT,
	description VARCHAR(1000000),
	dataType VARCHAR(1000000),
	lookupCategory VARCHAR(1000000),
	required VARCHAR(1000000),
	userEditMask VARCHAR(1000000),
	editMaskLabel VARCHAR(1000000)
);
CREATE TABLE IF NOT EXISTS UserField (
	userField_id INT PRIMARY KEY,
	userFieldProfile_id INT,
	tab_id INT,
	module_id INT,
	row_id INT,
	sequence INT,
	parentSequence INT,
	description VARCHAR(1000000),
	dataType VARCHAR(1000000),
	userEditMask VARCHAR(1000000),
	lookupCategory VARCHAR(1000000),
	required VARCHAR(1000000),
	userFieldValue VARCHAR(1000000),
	dateField TIMESTAMP,
	logicalField VARCHAR(1000000),
	numberField DECIMAL(19,4),
	stringField VARCHAR(1000000),
	urlField VARCHAR(1000000),
	comments_id INT,
	EntityField_EID INT,
	MatterField_ID INT,
	fieldPosition INT,
	type_cd VARCHAR(1000000),
	changeBy VARCHAR(1000000),
	lastChange TIMESTAMP
);
CREATE TABLE IF NOT EXISTS UserFieldLink (
	userFieldLink_id INT PRIMARY KEY,
	userField_id INT,
	lookupCode VARCHAR(1000000)
);
CREATE TABLE IF NOT EXISTS Address (
	address_id INT PRIMARY KEY,
	address1 VARCHAR(1000000),
	address2 VARCHAR(1000000),
	city VARCHAR(1000000),
	state VARCHAR(1000000),
	zip VARCHAR(1000000),
	country VARCHAR(1000000)
);
CREATE TABLE IF NOT EXISTS EntityAddress (
	entityAddress_id INT PRIMARY KEY,
	entity_eid INT,
	address_id INT,
	addressType_cd VARCHAR(1000000)
);
CREATE TABLE IF NOT EXISTS Communication (
	communication_id INT PRIMARY KEY,
	entity_eid INT,
	communicationType_cd VARCHAR(1000000),
	communication VARCHAR(1000000),
	commNumber VARCHAR(1000000),
	isPrimary VARCHAR(1000000)
);
CREATE TABLE IF NOT EXISTS SecurityAttribute (
	securityAttribute_id INT PRIMARY KEY,
	name VARCHAR(1000000)
);
CREATE TABLE IF NOT EXISTS BOVersionInfo (
	bOVersionInfo_id INT PRIMARY KEY,
	boReleaseVersion VARCHAR(1000000)
);
CREATE TABLE IF NOT EXISTS AlertProfile_Users (
	alertProfile_users_id INT PRIMARY KEY,
	alertProfile_id INT,
	user_id INT
);
CREATE TABLE IF NOT EXISTS WorkflowProfile (
	workflowProfile_id INT PRIMARY KEY,
	workflowService VARCHAR(1000000),
	program_id INT,
	name VARCHAR(1000000),
	description VARCHAR(1000000),
	tableName VARCHAR(1000000),
	parameters VARCHAR(1000000),
	isScript VARCHAR(1000000),
	isScheduled VARCHAR(1000000)
);
CREATE TABLE IF NOT EXISTS AuditRuleProfile (
	auditRuleProfile_id INT PRIMARY KEY,
	auditRuleService VARCHAR(1000000),
	program_id INT,
	name VARCHAR(1000000),
	description VARCHAR(1000000),
	tableName VARCHAR(1000000),
	parameters VARCHAR(1000000),
	isScript VARCHAR(1000000),
	isScheduled VARCHAR(1000000)
);
CREATE TABLE IF NOT EXISTS AlertProfile (
	alertProfile_id INT PRIMARY KEY,
	alertService VARCHAR(1000000),
	program_id INT,
	name VARCHAR(1000000),
	description VARCHAR(1000000),
	tableName VARCHAR(1000000),
	parameters VARCHAR(1000000),
	isScript VARCHAR(1000000),
	isScheduled VARCHAR(1000000)
);
CREATE TABLE IF NOT EXISTS CalendarEvent (
	calendarEvent_id INT PRIMARY KEY,
	matterNumber_id INT,
	entity_eid INT,
	entry_id INT,
	eventDescription VARCHAR(1000000),
	eventType_cd VARCHAR(1000000),
	eventCategory_cd VARCHAR(1000000),
	location VARCHAR(1000000),
	priority VARCHAR(1000000),
	eventStart TIMESTAMP,
	eventEnd TIMESTAMP,
	takenDate TIMESTAMP,
	completedDate TIMESTAMP,
	comments_id INT,
	allDayEvent VARCHAR(1000000),
	amountDue DECIMAL(19,4),
	fee DECIMAL(19,4),
	filingFormat_cd VARCHAR(1000000),
	filingTask VARCHAR(1000000),
	filingType_cd VARCHAR(1000000),
	integrationType VARCHAR(1000000),
	isGMT VARCHAR(1000000),
	jurisdiction_id INT,
	paid VARCHAR(1000000),
	penalty DECIMAL(19,4),
	private_event VARCHAR(1000000),
	reminder VARCHAR(1000000),
	reminderMinutes INT,
	reminderDate TIMESTAMP,
	percentComplete INT,
	responsibleArea_cd VARCHAR(1000000),
	changeBy VARCHAR(1000000),
	lastChange TIMESTAMP
);
CREATE TABLE IF NOT EXISTS CalendarEvent_Users (
	calendarEvent_Users_id INT PRIMARY KEY,
	calendarEvent_id INT,
	user_id INT,
	changeBy VARCHAR(1000000),
	lastChange TIMESTAMP
);
CREATE TABLE IF NOT EXISTS UserIntegration (
	userIntegration_id INT PRIMARY KEY,
	user_id INT,
	integrationType VARCHAR(1000000)
);
CREATE TABLE IF NOT EXISTS CurrentId (
	tableName VARCHAR(1000000) PRIMARY KEY,
	next_id INT
);
MERGE INTO CurrentId (tableName, next_id) KEY (tableName) VALUES ('UserFieldSequence', 10000);
CREATE TABLE IF NOT EXISTS CostManagementEmail (
	costManagementEmail_id INT PRIMARY KEY,
	entity_eid INT,
	email VARCHAR(1000000),
	notifyType VARCHAR(1000000)
);
CREATE TABLE IF NOT EXISTS Invoice (
	invoice_id INT PRIMARY KEY,
	billingEntity_eid INT,
	billingEntityInvoiceNumber VARCHAR(1000000),
	invoiceStatus_cd VARCHAR(1000000),
	invoiceDate TIMESTAMP,
	receivedDate TIMESTAMP,
	createdDate TIMESTAMP,
	postedDate TIMESTAMP,
	holdDate TIMESTAMP,
	paymentDate TIMESTAMP,
	exportedDate TIMESTAMP,
	serviceStartDate TIMESTAMP,
	serviceEndDate TIMESTAMP,
	invoiceAmount DECIMAL(19,4),
	originalAmount DECIMAL(19,4),
	adjustmentAmount DECIMAL(19,4),
	discountAmount DECIMAL(19,4),
	discountPercent DECIMAL(19,4),
	adjustedNativeAmount DECIMAL(19,4),
	AdjustedNativeAmountPreTax DECIMAL(19,4),
	taxNativeAmount DECIMAL(19,4),
	paymentAmount DECIMAL(19,4),
	conversionRate DECIMAL(19,4),
	currency_cd VARCHAR(1000000),
	checkNumber VARCHAR(1000000),
	paymentMethod_cd VARCHAR(1000000),
	internalInvoice VARCHAR(1000000),
	paidInFull VARCHAR(1000000),
	ourInvoiceNumber VARCHAR(1000000),
	importSource VARCHAR(1000000),
	auditWarningComments_id INT,
	rejectionComments VARCHAR(1000000),
	internalRejComments VARCHAR(1000000),
	TaxInvoice VARCHAR(1000000),
	comments_id INT,
	changeBy VARCHAR(1000000),
	lastChange TIMESTAMP
);
CREATE TABLE IF NOT EXISTS MatterInvoice (
	matterInvoiceNumber_id INT PRIMARY KEY,
	invoice_id INT,
	matterNumber_id INT,
	invoiceStatus_cd VARCHAR(1000000),
	matterInvoiceAmount DECIMAL(19,4),
	originalAmount DECIMAL(19,4),
	adjustmentAmount DECIMAL(19,4),
	discountAmount DECIMAL(19,4),
	adjustedNativeAmount DECIMAL(19,4),
	AdjustedNativeAmountPreTax DECIMAL(19,4),
	taxNativeAmount DECIMAL(19,4),
	comments_id INT,
	changeBy VARCHAR(1000000),
	lastChange TIMESTAMP
);
CREATE TABLE IF NOT EXISTS InvoiceDetail (
	invoiceDetail_id INT PRIMARY KEY,
	matterInvoiceNumber_id INT,
	invoice_id INT,
	phase_id INT,
	task_id INT,
	professional_EID INT,
	professionalVendor_EID INT,
	costType_cd VARCHAR(1000000),
	units DECIMAL(19,4),
	rate DECIMAL(19,4),
	amount DECIMAL(19,4),
	originalAmount DECIMAL(19,4),
	adjustmentAmount DECIMAL(19,4),
	discountAmount DECIMAL(19,4),
	adjustedNativeAmount DECIMAL(19,4),
	AdjustedNativeAmountPreTax DECIMAL(19,4),
	taxNativeAmount DECIMAL(19,4),
	IsTaxable VARCHAR(1000000),
	comments_id INT,
	activity_cd VARCHAR(1000000),
	expense_cd VARCHAR(1000000),
	adjustment_cd VARCHAR(1000000),
	adjustmentDate TIMESTAMP,
	hoursOrUnits DECIMAL(19,4),
	lineItemAmount DECIMAL(19,4),
	lineItemDate TIMESTAMP,
	changeBy VARCHAR(1000000),
	lastChange TIMESTAMP
);
CREATE TABLE IF NOT EXISTS LedesInvoiceDetail (
	ledesInvoiceDetail_id INT PRIMARY KEY,
	invoiceDetail_id INT,
	costType_cd VARCHAR(1000000),
	detailtype VARCHAR(1000000),
	discountamt DECIMAL(19,4),
	isLedes2000Import VARCHAR(1000000),
	lineItemAmount DECIMAL(19,4),
	originalAmount DECIMAL(19,4),
	isLedes98bImport VARCHAR(1000000)
);
CREATE TABLE IF NOT EXISTS InvoiceApproval (
	invoiceApproval_id INT PRIMARY KEY,
	matterInvoiceNumber_id INT,
	employee_eid INT,
	approveOrder INT,
	approved VARCHAR(1000000),
	approvedBy VARCHAR(1000000),
	approverTimedOut VARCHAR(1000000),
	approvalDate TIMESTAMP,
	approvalReceivedDate TIMESTAMP,
	comments VARCHAR(1000000),
	changeBy VARCHAR(1000000),
	lastChange TIMESTAMP
);
CREATE TABLE IF NOT EXISTS Matter (
	matterNumber_id INT PRIMARY KEY,
	matterNumber VARCHAR(1000000),
	matterName VARCHAR(1000000),
	longMatterName_id INT,
	matter_cd VARCHAR(1000000),
	matterStatus_cd VARCHAR(1000000),
	law_cd VARCHAR(1000000),
	legalSection_cd VARCHAR(1000000),
	logicalGroup_id INT,
	productService_cd VARCHAR(1000000),
	region_cd VARCHAR(1000000),
	openDate TIMESTAMP,
	closeDate TIMESTAMP,
	reOpenDate TIMESTAMP,
	targetDate TIMESTAMP,
	comments_id INT,
	changeBy VARCHAR(1000000),
	lastChange TIMESTAMP,
	comments VARCHAR(1000000)
);
CREATE TABLE IF NOT EXISTS LogicalGroup (
	logicalGroup_id INT PRIMARY KEY,
	description VARCHAR(1000000)
);
CREATE TABLE IF NOT EXISTS MatterPlayer (
	matterPlayer_id INT PRIMARY KEY,
	matterNumber_id INT,
	entity_eid INT,
	role_cd VARCHAR(1000000),
	playerType_cd VARCHAR(1000000),
	startDate TIMESTAMP,
	endDate TIMESTAMP,
	approvalAmount DECIMAL(19,4),
	approvalOrder INT,
	billingRate DECIMAL(19,4),
	chargeBackAccount1 VARCHAR(1000000),
	chargeBackAccount2 VARCHAR(1000000),
	chargeBackAccount3 VARCHAR(1000000),
	chargeBackPct DECIMAL(19,4),
	currency_cd VARCHAR(1000000),
	changeBy VARCHAR(1000000),
	lastChange TIMESTAMP
);
CREATE TABLE IF NOT EXISTS MatterBudget (
	matterBudget_id INT PRIMARY KEY,
	matterNumber_id INT,
	active VARCHAR(1000000),
	approvedBy_eid INT,
	approvedDate TIMESTAMP,
	billingEntity_eid INT,
	budgetAmount DECIMAL(19,4),
	budgetAmountForeign DECIMAL(19,4),
	budgetTime DECIMAL(19,4),
	comments_id INT,
	conversionRate DECIMAL(19,4),
	currency_cd VARCHAR(1000000),
	description VARCHAR(1000000),
	endDate TIMESTAMP,
	enteredBy_eid INT,
	enteredBy_id INT,
	enteredDate TIMESTAMP,
	phase_id INT,
	startDate TIMESTAMP,
	task_id INT,
	type_cd VARCHAR(1000000),
	changeBy VARCHAR(1000000),
	lastChange TIMESTAMP
);
CREATE TABLE IF NOT EXISTS Phase (
	phase_id INT PRIMARY KEY,
	acca VARCHAR(1000000),
	phaseName VARCHAR(1000000),
	description VARCHAR(1000000)
);
CREATE TABLE IF NOT EXISTS Task (
	task_id INT PRIMARY KEY,
	phase_id INT,
	acca VARCHAR(1000000),
	taskName VARCHAR(1000000),
	description VARCHAR(1000000)
);
CREATE TABLE IF NOT EXISTS Person (
	person_id INT PRIMARY KEY,
	entity_eid INT,
	firstName VARCHAR(1000000),
	middleName VARCHAR(1000000),
	lastName VARCHAR(1000000)
);
CREATE TABLE IF NOT EXISTS Company (
	company_id INT PRIMARY KEY,
	entity_eid INT
);
CREATE TABLE IF NOT EXISTS CourtPerson (
	courtPerson_id INT PRIMARY KEY,
	entity_eid INT
);
CREATE TABLE IF NOT EXISTS Jurisdiction (
	jurisdiction_id INT PRIMARY KEY,
	name VARCHAR(1000000)
);
CREATE TABLE IF NOT EXISTS CorpTask (
	corpTask_id INT PRIMARY KEY,
	description VARCHAR(1000000)
);
CREATE TABLE IF NOT EXISTS Document (
	document_id INT PRIMARY KEY,
	invoice_id INT,
	matterNumber_id INT,
	documentType_cd VARCHAR(1000000),
	description VARCHAR(1000000),
	documentDate TIMESTAMP,
	hasDocuments VARCHAR(1000000),
	changeBy VARCHAR(1000000),
	lastChange TIMESTAMP
);
CREATE TABLE IF NOT EXISTS DocumentFile (
	documentFile_id INT PRIMARY KEY,
	tableName VARCHAR(1000000),
	description VARCHAR(1000000),
	row_id INT,
	filePath VARCHAR(1000000),
	fileSize VARCHAR(1000000),
	changeBy VARCHAR(1000000),
	lastChange TIMESTAMP,
	binaryObject BLOB
);
CREATE TABLE IF NOT EXISTS LookupCode (
	lookupCode_id INT PRIMARY KEY,
	lookupCodeCategory_id INT,
	codeName VARCHAR(1000000),
	description VARCHAR(1000000),
	inactive VARCHAR(1000000)
);
CREATE TABLE IF NOT EXISTS LookupCodeCategory (
	lookupCodeCategory_id INT PRIMARY KEY,
	categoryName VARCHAR(1000000),
	attribute VARCHAR(1000000),
	module_id INT
);
CREATE TABLE IF NOT EXISTS User_Entity (
	User_ID INT,
	Entity_EID INT
);
CREATE TABLE IF NOT EXISTS SystemSetting (
	SystemSetting_ID INT PRIMARY KEY,
	SettingName VARCHAR(255),
	SettingValue VARCHAR(1000000)
);
CREATE TABLE IF NOT EXISTS Program (
	Program_ID INT PRIMARY KEY,
	ProgramName VARCHAR(255)
);
MERGE INTO Program (Program_ID, ProgramName) KEY (Program_ID) VALUES (1, 'eCounsel'), (2, 'Secretariat');
CREATE TABLE IF NOT EXISTS BillingInfoSetting (
	Entity_EID INT,
	SettingName VARCHAR(255),
	SettingValue VARCHAR(1000000)
);
CREATE TABLE IF NOT EXISTS CollaboratiVendorContact (
	Vendor_ID VARCHAR(255),
	Email VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS LookupCodeSubcategory (
	LookupCodeSubcategory_ID INT PRIMARY KEY,
	SubCode_ID INT,
	ParentCode_ID INT
);
CREATE TABLE IF NOT EXISTS Output (
	Output_ID INT PRIMARY KEY,
	OutputName VARCHAR(255),
	OutputType_CD VARCHAR(255),
	OutputFileType VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS ScriptJob (
	ScriptJob_ID INT PRIMARY KEY,
	ScriptPath VARCHAR(1000000)
);
