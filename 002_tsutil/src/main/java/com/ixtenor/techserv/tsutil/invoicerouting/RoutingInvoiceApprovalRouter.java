/*
 * Routes the approvals of one invoice. It starts from whichever of the current invoice approval or
 * the matter invoice is set, then lazily loads and caches the matter invoice, matter, invoice,
 * amount, additional criteria and matter player approvers through the database and configuration
 * managers. The add and route paths first have the approvals manager load the invoice's current
 * approvals, then add matter players, preapprovers or next approvers. Timeouts and next-approver
 * routing are handed to a processor chosen by the approval's approve order. Routing exceptions
 * become an on-hold invoice plus a notification, while other exceptions are rethrown.
 */
package com.ixtenor.techserv.tsutil.invoicerouting;

import com.ixtenor.dataclasses.invoice.Invoice;
import com.ixtenor.dataclasses.invoice.InvoiceApproval;
import com.ixtenor.dataclasses.invoice.MatterInvoice;
import com.ixtenor.dataclasses.matter.Matter;
import com.ixtenor.dataclasses.matter.MatterPlayer;
import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleConfigurationError;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.suite.InvoiceUtil;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RoutingInvoiceApprovalRouter
{
    //-- properties
    private RoutingApprovalsMgr approvalsMgr;
    /**
     * One of the two starting points; getMatterInvoiceId falls back to its matter invoice id when
     * no matter invoice is cached.
     */
    private InvoiceApproval currentInvoiceApproval;
    private Invoice invoice;
    /**
     * Either set directly through setMatterInvoice or loaded on first use from the id on the
     * current approval.
     */
    private MatterInvoice matterInvoice;
    private Matter matter;
    private String addlCriteria;
    private BigDecimal invoiceAmount;

    /**
     * Keyed by approve order, with a null key holding the default processor; HashMap accepts the
     * null key.
     */
    private Map<Integer,RoutingApproverProcessor> processorMap;
    /**
     * Cache of the active approvers for the matter, filled by getMatterPlayerApprovers and cleared
     * by reset.
     */
    private Collection<MatterPlayer> matterPlayerApprovers;

    //-- public accessors
    public InvoiceApproval getCurrentInvoiceApproval()
    { return currentInvoiceApproval; }

    public void setCurrentInvoiceApproval( InvoiceApproval ia )
            throws RuleError
    {
        // The check runs before the assignment, so a failing check leaves the previously stored
        // approval in place.
        Util.check( ia, "Invoice Approval" );
        currentInvoiceApproval = ia;
    }

    public MatterInvoice getMatterInvoice()
            throws Exception
    {
        // Here the matter invoice is not cached, so the id can only come from the current
        // approval; if that is also unset, getMatterInvoiceId throws a RuleError.
        if ( matterInvoice == null )
        {
            Integer matterInvoiceId = getMatterInvoiceId();
            Util.check( matterInvoiceId, "MatterInvoice Id" );
            matterInvoice = dbMgr().retrieveMatterInvoice( matterInvoiceId );
        }
        return matterInvoice;
    }

    public Integer getMatterInvoiceId()
    throws RuleError
    {
        Integer retValue = null;

        // A cached matter invoice takes precedence over the approval, so a router built from a
        // matter invoice never needs an approval.
        if ( matterInvoice != null )
        {
            retValue = matterInvoice.getMatterInvoiceNumber_id();
        }
        else if ( getCurrentInvoiceApproval() != null )
        {
            retValue = getCurrentInvoiceApproval().getMatterInvoiceNumber_id();
        }
        else
        {
            String msg = "Unable to determine MatterInvoice Id. Neither the MatterInvoice nor InvoiceApproval are set.";
            throw new RuleError( msg );
        }

        return retValue;
    }

    public Matter getMatter()
    throws Exception
    {
        // The matter id is read from the matter invoice, so the first call can also trigger the
        // matter invoice load.
        if ( matter == null )
        {
            Integer matterId = getMatterId();
            matter = dbMgr().retrieveMatter( matterId );
        }

        return matter;
    }

    public Integer getMatterId()
    throws Exception
    {
        return getMatterInvoice().getMatterNumber_id();
    }

    public Integer getApprovalId()
    {
        // Null when the router was built from a matter invoice alone; handleExceptions passes that
        // null on to the notifications.
        return getCurrentInvoiceApproval() != null ? getCurrentInvoiceApproval().getInvoiceApproval_id() : null;
    }

    public String getAddlCriteria()
    throws Exception
    {
        Util.check( getMatter(), "Matter" );

        // The value is fetched again whenever the cache is empty, so an empty result from the
        // configuration is looked up on every call.
        if ( Util.isEmpty( addlCriteria ))
            addlCriteria = configMgr().getAddlCriteria( getMatter() );

        return addlCriteria;
    }

    public Invoice getInvoice()
    throws Exception
    {
        if ( invoice == null )
        {
            Integer invoiceId = getInvoiceId();
            invoice = dbMgr().retrieveInvoice( invoiceId );
        }

        return invoice;
    }

    public Integer getInvoiceId()
    throws Exception
    {
        return getMatterInvoice().getInvoice_id();
    }

    public BigDecimal getInvoiceAmount()
    throws Exception
    {
        // The invoice's amount is converted once and kept until reset.
        if ( invoiceAmount == null )
            invoiceAmount = Convert.toBigDecimal( getInvoice().getInvoiceAmount());

        return invoiceAmount;
    }

    public void setMatterInvoice( MatterInvoice mi )
            throws RuleError
    {
        Util.check( mi, "Matter Invoice" );
        matterInvoice = mi;
    }

    //-- Add initial approvers to the current invoice approvals.
    public boolean addInitialApprovers()
    throws Exception
    {
        boolean retValue = false;
        Log.beginLibTrace();

        try
        {
            // The configuration decides whether preapprovers are added in place of the matter
            // player approvers.
            retValue = addMatterPlayerApprovers( configMgr().usePreapprover() );
        }
        catch ( Exception e )
        {
            // Routing exceptions are absorbed here and leave the result false; any other exception
            // is rethrown by handleExceptions.
            handleExceptions( e );
        }
        finally
        {
            Log.endLibTrace();
        }

        return retValue;
    }  // -- addInitialApprovers

    protected Collection<MatterPlayer> getMatterPlayerApprovers()
        throws Exception
    {
        // Cached for this router. reset clears it.
        if ( matterPlayerApprovers == null )
        {
            Integer matterId = getMatterId();
            // Only active approvers are fetched, and the result is reused by both add methods.
            matterPlayerApprovers = dbMgr().retrieveActiveMatterPlayerApprovers( matterId );
        }

        return matterPlayerApprovers;
    }

    protected boolean addMatterPlayerApprovers(boolean addPreapprovers)
            throws Exception
    {
        // Starts true and turns false only if a player's processing returns false or the invoice
        // is put on hold below.
        boolean retValue = true;
        Log.beginLibTrace();

        try
        {
            Log.debug( "Analyzing Matter Player Approvers..." );
            // Current approvals must be loaded before isCurrentApprover can tell which players are
            // already on the invoice.
            getApprovalsMgr().initCurrentApprovals( getMatterInvoiceId() );
            Collection<MatterPlayer> mpApprovers = getMatterPlayerApprovers();
            if ( Util.isEmpty( mpApprovers ))
            {
                String msg = "No Matter Player Approvers were found. Invoice will be put On Hold.";
                throw new NoApproverException( msg );
            }

            Log.debug( "Matter Player Approvers: " + mpApprovers.size());
            for ( MatterPlayer mp : mpApprovers )
            {
                Integer entityId = mp.getEntity_eid();
                // Players already approving the invoice are skipped, so running this again does
                // not add them twice.
                if ( getApprovalsMgr().isCurrentApprover( entityId ))
                {
                    Log.debug( "Matter Player Approver is already an approver on the invoice: " + RoutingUtil.entityName( mp ));
                }
                else if ( ! processMatterPlayerApprover( mp, addPreapprovers ))
                {
                    retValue = false;
                }
            }
            Log.debug( "All matter player approvers processed successfully" );
        }
        catch ( NoApproverException e )
        {
            // Only these two routing cases are handled locally, with a null approval id. Other
            // exceptions, such as the associated-user ones rethrown by
            // processMatterPlayerApprover, propagate to the caller.
            InvoiceUtil.putInvoiceOnHold( getInvoiceId());
            RoutingErrorNotification.sendNoApproverNotification( getInvoiceId(), getMatterId(), null, Util.getMessage( e ));
            retValue = false;
        }
        catch ( NoRoutingException e )
        {
            InvoiceUtil.putInvoiceOnHold( getInvoiceId() );
            RoutingErrorNotification.sendNoRoutingNotification( getInvoiceId(), getMatterId(), null, Util.getMessage( e ));
            retValue = false;
        }
        finally
        {
            Log.endLibTrace( retValue );
        }

        return retValue;
    }  // -- addMatterPlayerApprovers


    public boolean addMatterPlayerApproversForPreapprover( String preapproverLogin )
        throws RuleConfigurationError, RuleError, Exception
    {
        boolean retValue = true;
        Log.beginLibTrace();

        try
        {
            Log.debug( "Adding Matter Player Approvers for preapprover: " + preapproverLogin );
            // Loads current approvals so the isCurrentApprover check below sees this invoice's
            // approvers.
            getApprovalsMgr().initCurrentApprovals( getMatterInvoiceId());

            // Approver logins configured for this preapprover; only matter players among them are
            // added.
            Collection<String> approverLogins = configMgr().getApprovalsConfigFile().getPreapproverApproverLogins( preapproverLogin );
            Collection<MatterPlayer> mpApprovers = getMatterPlayerApprovers();
            if ( Util.isEmpty( mpApprovers ))
            {
                String msg = "No Matter Player Approvers were found. Invoice will be put On Hold.";
                throw new NoApproverException( msg );
            }

            //-- included approver ids
            Set<Integer> approverIds = new HashSet<>();
            // Logins are turned into person ids so they can be compared with the players' entity
            // ids; a login that resolves to null adds null, which matches no player id.
            for ( String approverLogin : approverLogins )
            {
                approverIds.add( dbMgr().getPersonIdForLoginName( approverLogin ));
            }

            for ( MatterPlayer mp : mpApprovers )
            {
                Integer personId = mp.getEntity_eid();
                // Example: logins resolving to {5, 7} with players 5 and 9 add only person 5, at
                // the matter player approve order, and only if 5 is not already an approver.
                if ( approverIds.contains( personId )
                        && !getApprovalsMgr().isCurrentApprover( personId ))
                {
                    getApprovalsMgr().addApprover( getMatterInvoiceId(), personId, configMgr().matterPlayerApprovalOrder());
                }
            }
        }
        catch ( NoApproverException e )
        {
            InvoiceUtil.putInvoiceOnHold( getInvoiceId());
            RoutingErrorNotification.sendNoApproverNotification( getInvoiceId(), getMatterId(), null, Util.getMessage( e ));
            retValue = false;
        }
        catch ( NoRoutingException e )
        {
            InvoiceUtil.putInvoiceOnHold( getInvoiceId() );
            RoutingErrorNotification.sendNoRoutingNotification( getInvoiceId(), getMatterId(), null, Util.getMessage( e ));
            retValue = false;
        }
        finally
        {
            Log.endLibTrace( retValue );
        }

        return retValue;
    }

    //-- Called when the current invoice approval has been approved
    public boolean routeInvoiceForApproval()
        throws Exception
    {
        boolean retValue = false;
        Log.beginLibTrace();
        try
        {
            // Approvals are loaded before the processor inspects or extends them.
            getApprovalsMgr().initCurrentApprovals( getMatterInvoiceId());
            retValue = addNextApprovers();

            //-- post fully approved invoices
            if ( retValue && getApprovalsMgr().isFullyApproved( getInvoice(), getAddlCriteria()))
            {
                dbMgr().updateInvoice( getInvoiceId(), configMgr().postFullyApprovedInvoices());
            }
        }
        catch ( Exception e )
        {
            // Set before handling, so an absorbed routing exception still returns false.
            retValue = false;
            handleExceptions( e );
        }
        finally
        {
            Log.endLibTrace( retValue );
        }

        return retValue;
    }   //-- routeInvoiceForApproval

    public boolean timeoutApproval()
        throws Exception
    {
        boolean retValue = true;
        Log.beginLibTrace();
        try
        {
            // A current approval must be set, because its approve order selects the processor.
            InvoiceApproval ia = getCurrentInvoiceApproval();
            if ( Log.logDebug())
                Log.debug( "Timing out approval: " + RoutingUtil.toString( ia ));

            Integer approvalOrder = ia.getApproveOrder();
            // Lookup is exact: an order equal to the configured preapprover order gets the
            // preapprover processor, a null order gets the default one, and any other order finds
            // nothing unless a subclass registered it.
            RoutingApproverProcessor processor = getProcessor( approvalOrder );
            if ( processor == null )
                throw new RuleError( "No Approval Processor found for Approval Order: " + approvalOrder );
            // There is no catch here; exceptions reach the caller, and processTimeouts passes them
            // to this router's handleExceptions.
            retValue = processor.processTimeout( this, ia );
        }
        finally
        {
            Log.endLibTrace( retValue );
        }

        return retValue;
    }  // -- timeoutApproval

    //-- If necessary, can override with custom logic
    public boolean isMatterTypeToRoute()
            throws RuleError, Exception
    {
        // Decided from the matter's code, which may load the matter invoice and the matter.
        return configMgr().isMatterTypeToRoute( getMatter().getMatter_cd());
    }

    public void processApprovalTimeouts()
        throws Exception
    {
        Log.beginLibTrace();
        try
        {
            // Routing exceptions from the pass itself are absorbed by handleExceptions; the others
            // are rethrown.
            processTimeouts();
        }
        catch ( Exception e )
        {
            handleExceptions( e );
        }
        finally
        {
            Log.endLibTrace();
        }
    }

    //-- Handles exceptions thrown in the process of adding the next approver. If the invoice requires attention,
    //   the invoice is put on hold; a notification is sent to the user. Overdue final approvers do not put the
    //   invoice on hold. Non-routing exceptions are rethrown.
    public void handleExceptions( Exception e )
        throws Exception
    {
        Log.beginLibTrace();
        try
        {
            // Only InvoiceRoutingException and its subtypes are absorbed here.
            if ( e instanceof InvoiceRoutingException )
            {
                // The ids are gathered once and shared by the hold and the notification.
                Integer invoiceId = getInvoiceId();
                Integer matterId = getMatterId();
                Integer approvalId = getApprovalId();
                String msg = Util.getMessage( e );
                // The hold is skipped when no invoice id is known or errorRequiresAttention
                // rejects the exception, as for an overdue final approver.
                if ( invoiceId != null
                        && errorRequiresAttention(( InvoiceRoutingException ) e ))
                {
                    InvoiceUtil.putInvoiceOnHold( invoiceId );
                }

                // The first matching type picks the notification; any routing exception not listed
                // falls back to the no-routing notification.
                if ( e instanceof MultipleAssociatedUsersException )
                {
                    RoutingErrorNotification.sendMultipleAssociatedUsersNotification( invoiceId, matterId, approvalId, msg );
                }
                else if ( e instanceof NoApproverException )
                {
                    RoutingErrorNotification.sendNoApproverNotification( invoiceId, matterId, approvalId, msg );
                }
                else if ( e instanceof NoAssociatedUserException )
                {
                    RoutingErrorNotification.sendNoAssociatedUserNotification( invoiceId, matterId, approvalId, msg );
                }
                else if ( e instanceof NoRoutingException )
                {
                    RoutingErrorNotification.sendNoRoutingNotification( invoiceId, matterId, approvalId, msg );
                }
                else if ( e instanceof FinalApproverOverdueException )
                {
                    RoutingErrorNotification.sendFinalApproverOverdueNotification( invoiceId, matterId, approvalId, msg );
                }
                else
                {
                    RoutingErrorNotification.sendNoRoutingNotification( invoiceId, matterId, approvalId, msg );
                }
            }
            else if ( e != null )
            {
                throw e;
            }
        }
        finally
        {
            Log.endLibTrace();
        }
    }  // -- handleExceptions

    private boolean errorRequiresAttention( InvoiceRoutingException e )
    {
        // Every routing exception needs attention except an overdue final approver; a null
        // exception also returns false.
        boolean retValue = true;

        if ( e instanceof FinalApproverOverdueException )
            retValue = false;
        else if ( e == null )
            retValue = false;
        return retValue;
    }  // -- errorRequiresAttention


    /**
     * Processors are registered during construction, so the map is filled before any routing call.
     * Protected so routers come from the factory.
     */
    protected RoutingInvoiceApprovalRouter()
        throws RuleConfigurationError
    {
        registerProcessors();
    }

    protected void registerProcessors() throws RuleConfigurationError {
        // The null-key default processor handles approvals whose approve order is null.
        registerProcessor(  null, new RoutingApproverProcessor());
        // Approvals at the configured preapprover order go to the preapprover processor.
        registerProcessor( configMgr().preapproverApprovalOrder(),new PreapproverProcessor());
    }

    //-- Adds next approvers for current approval. Called from routeInvoiceForApproval
    protected boolean addNextApprovers()
    throws RuleError, Exception
    {
        boolean retValue = false;
        Log.beginLibTrace();

        try
        {
            InvoiceApproval ia = getCurrentInvoiceApproval();
            if ( Log.logDebug())
                Log.debug( "Adding next approvers after approval: " + RoutingUtil.toString( ia ));

            Integer approvalOrder = ia.getApproveOrder();
            // Example: an approval whose order equals the configured preapprover order uses
            // PreapproverProcessor, and a null order uses the base processor.
            RoutingApproverProcessor processor = getProcessor( approvalOrder );
            if ( processor == null )
                throw new RuleError( "No Approval Processor found for Approval Order: " + approvalOrder );

            Log.debug( "Using Approver Processor: " + processor.getClass().getSimpleName());
            // The processor receives this router, so it can use its cached matter, invoice and
            // approvals manager.
            retValue = processor.processApproval( this, ia );
        }
        finally
        {
            Log.endLibTrace( retValue );
        }

        return retValue;
    } //-- addNextApprovers

    //-- Evaluates the Matter Player and adds a matter player approver (or Preapprover) to the current approvals table.
    //   Called from addMatterPlayerApprovers.
    protected boolean processMatterPlayerApprover(MatterPlayer mp, boolean addPreapprovers)
            throws RuleError, Exception
    {
        boolean retValue = false;
        Log.beginLibTrace();

        try
        {
            Util.check( mp, "Matter player" );
            Integer approverId = mp.getEntity_eid();
            // The approver's login name is the key for the configured approver info.
            String loginName = dbMgr().getLoginNameForPerson( approverId );
            Log.debug( "Processing matter player approver: " + loginName + " (" + approverId + ")" );
            RoutingApproverInfo ai = getApprovalsMgr().getApprovalInfo( loginName, getAddlCriteria() );
            // Missing approver info is a NoRoutingException, which addMatterPlayerApprovers turns
            // into an on-hold invoice.
            if ( ai == null ) throw new NoRoutingException( "Unable to retrieve approver info for login name: " + loginName + "; AddlCriteria: " + getAddlCriteria() );

            Log.debug( "ApprovalInfo found for approver: " + ai );
            Set<Integer> entityEids = new HashSet<>();
            Set<Integer> preapproverIds = new HashSet<>();

            if ( addPreapprovers )
            {
                Log.debug( "Evaluating Preapprover(s) for Approver..." );
                if ( !Util.isEmpty( ai.getPreApproverLogins() ))
                {
                    for ( String preapproverLogin : ai.getPreApproverLogins() )
                    {
                        // A preapprover with the approver's own login, compared ignoring case, is
                        // skipped rather than treated as an error.
                        if ( preapproverLogin.equalsIgnoreCase( ai.getApproverLogin() ))
                        {
                            String msg = "A Preapprover and Approver are the same (" + preapproverLogin + "); This Preapprover will be skipped.";
                            Log.debug( msg );
                            continue;
                        }
                        Integer preapproverId = dbMgr().getPersonIdForLoginName( preapproverLogin );
                        // One unresolvable preapprover aborts the whole player with a
                        // NoRoutingException, and none of its preapprovers is added.
                        if ( preapproverId == null )
                        {
                            String msg = "The Pre-approver either does not have an active user account or is not associated with any person: " + preapproverLogin;
                            throw new NoRoutingException( msg );
                        }
                        preapproverIds.add( preapproverId );
                        Log.debug( "Preapprover found and will be added: " + preapproverLogin + " (" + preapproverId +
                                ")" );
                    }
                }
                else
                {
                    Log.debug( "Preapprovers are not set and will be skipped." );
                }
            }

            Integer approvalOrder;
            // Example: with preapprovers enabled and ids {11, 12} resolved, both are added at the
            // preapprover order and the approver is not added now; with none resolved, the
            // approver alone is added at the matter player order.
            if ( addPreapprovers && !Util.isEmpty(preapproverIds))
            {
                entityEids = preapproverIds;
                approvalOrder = configMgr().preapproverApprovalOrder();
            }
            else
            {
                entityEids.add( dbMgr().getPersonIdForLoginName( ai.getApproverLogin() ));
                approvalOrder = configMgr().matterPlayerApprovalOrder();
            }

            // Set before adding, so the method returns true once the approvers to add are chosen;
            // failures surface as exceptions.
            retValue = true;
            for ( Integer entityEid : entityEids )
            {
                getApprovalsMgr().addApprover( getMatterInvoiceId(), entityEid, approvalOrder );
            }
        }
        catch ( NoAssociatedUserException e )
        {
            // Rethrown with the same type and a matter-player prefix, so handleExceptions still
            // picks the matching notification.
            String msg = "Unable to add approver for matter player. (" + Util.getMessage( e ) + ")";
            throw new NoAssociatedUserException( msg );
        }
        catch ( MultipleAssociatedUsersException e )
        {
            String msg = "Unable to add approver for matter player. (" + Util.getMessage( e ) + ")";
            throw new MultipleAssociatedUsersException( msg );
        }
        finally
        {
            Log.endLibTrace( retValue );
        }

        return retValue;
    } //-- processMatterPlayerApprover

    // ------------------------------------------------------------------------
    // Checks for invoice approvals that have timed out, so that the invoice
    // undergoing routing can be "routed" around them.
    // ------------------------------------------------------------------------
    protected void processTimeouts()
    throws Exception
    {
        Log.beginLibTrace();

        try
        {
            // Configuration can disable timeouts entirely, and then nothing is retrieved.
            if ( !configMgr().noInvoiceApprovalTimeouts() )
            {
                // Timeout days, matter types and invoice statuses together limit which approvals
                // are returned.
                Integer timeoutDays = configMgr().timeoutDays();
                Set matterTypesToRoute = configMgr().matterTypesToRoute();
                Set invoiceStatusesToTimeout = configMgr().invoiceStatusesToTimeout();

                //-- retrieve approvals to timeout
                Collection<InvoiceApproval> iaColl =dbMgr().retrieveApprovalsToTimeout( timeoutDays, matterTypesToRoute, invoiceStatusesToTimeout );
                if ( !Util.isEmpty( iaColl ))
                {
                    Log.debug( "Approvals to timeout: " + iaColl.size());
                    for ( InvoiceApproval ia : iaColl )
                    {
                        //-- double-check that the invoice approval still exists, in case it changed during processing
                        Integer invoiceApprovalId = ia.getInvoiceApproval_id();
                        if ( dbMgr().invoiceApprovalExists( invoiceApprovalId ))
                        {
                            // Each approval gets its own router from the configuration manager, so
                            // a subclassed router is used and no state carries over between
                            // invoices. A routing exception from one approval is handled by that
                            // approval's router; any other exception ends the whole pass.
                            RoutingInvoiceApprovalRouter router = configMgr().createInvoiceRouter( ia );
                            try
                            {
                                // A false result is only logged; the loop goes on to the next
                                // approval.
                                if ( !router.timeoutApproval() )
                                {
                                    Log.info( "Invoice was not be routed to next approver." );
                                }
                            }
                            catch ( Exception e )
                            {
                                router.handleExceptions( e );
                            }
                        } //-- timeoutApproval
                    }
                } //-- if entries to timeout
                else
                {
                    Log.debug( "No invoice approvals require timeout" );
                }
            }
            else
            {
                Log.debug( "Configuration suppresses activation..." );
            }
        }
        finally
        {
            Log.endLibTrace();
        }
    }  // -- processTimeouts

    //-- This method checks for a preapprover's peer approvals that should be deleted.
    public void deletePendingPreapproverPeers( String preapprover )
        throws Exception
    {
        Log.beginLibTrace();

        try
        {
            // A preapprover login is required before any peer lookup.
            Util.check( preapprover, "Preapprover login name" );

            RoutingApprovalsConfigFile acf = configMgr().getApprovalsConfigFile();
            // The outer call passes null as the second argument, while the inner call passes the
            // preapprover.
            Collection<String> peers = acf.getPreapproverPeers( preapprover, null );
            Log.debug( "Preapprover's (" + preapprover + ") peers: " + peers );

            //-- loop through all preapprover peers to determine peer approvals that can be deleted
            for ( String peer : peers )
            {
                Log.debug( "Evaluating peer for deletion: " + peer );
                // Peers without an active account resolve to null and are skipped.
                Integer peerId = dbMgr().getPersonIdForLoginName( peer );
                if ( peerId == null )
                {
                    Log.debug( "Peer does not have an active user account; skipped: " + peer );
                    continue;
                }

                // This relies on approvals the manager already holds, because this method does not
                // load current approvals itself.
                InvoiceApproval peerApproval = getApprovalsMgr().getPendingApproval( peerId );
                if ( peerApproval == null )
                {
                    Log.debug( "Peer does not have a pending approval; skipped: " + peer );
                    continue;
                }

                //-- if none of the peers of the current (outer loop) peer has a pending approval, the approval can be deleted
                Collection<String> peerPeers = acf.getPreapproverPeers( peer, preapprover );
                Log.debug( "Evaluating peer's (" + peer + ") peers: " + peerPeers );
                boolean canDelete = true;
                for ( String peerPeer : peerPeers )
                {
                    Integer peerPeerId = dbMgr().getPersonIdForLoginName( peerPeer );
                    InvoiceApproval ia = getApprovalsMgr().getPendingApproval( peerPeerId );
                    if ( ia != null )
                    {
                        Log.debug( "Pending approval found for " + peerPeer );
                        // One pending peer-of-peer is enough to keep the approval, so the scan
                        // stops.
                        canDelete = false;
                        break;
                    }
                }

                //-- if the preapprover peer (outer loop) has no pending peer approvals, delete the approver
                if ( canDelete )
                {
                    Log.debug( "Peer (" + peer + ") has no pending peer approvals and will be deleted." );
                    getApprovalsMgr().removeApprover( peerApproval );
                }
                else
                {
                    Log.debug( "Peer (" + peer + ") has pending peer approvals and will not be deleted." );
                }
            } // -- for peers
        } //-- try
        finally
        {
            Log.endLibTrace();
        }
    }  // -- deletePendingPreapproverPeers

    //-- Class Accessors
    public RoutingApprovalsMgr getApprovalsMgr()
    {
        // Created through the configuration manager, so a subclassed manager can be used. After
        // reset, a fresh manager is made on the next call.
        if ( approvalsMgr == null )
            approvalsMgr = configMgr().createApprovalsMgr();

        return approvalsMgr;
    }

    /**
     * Clears every cached per-invoice value, including the current approval, but keeps the
     * registered processors.
     */
    protected void reset()
    {
        approvalsMgr = null;
        currentInvoiceApproval = null;
        matterInvoice = null;
        matter = null;
        invoice = null;
        addlCriteria = null;
        invoiceAmount = null;
        matterPlayerApprovers = null;
    }

    public Map<Integer,RoutingApproverProcessor> getProcessorMap() {
       // The map is created on first access, so registerProcessor works even when called during
       // construction.
       if ( processorMap == null ) {
          processorMap = new HashMap<Integer,RoutingApproverProcessor>();
       }

       return processorMap;
    }

    public void registerProcessor( Integer approvalOrder, RoutingApproverProcessor processor ) {
       // Registering the same approve order again replaces the earlier processor.
       getProcessorMap().put( approvalOrder, processor );
    }

    public RoutingApproverProcessor getProcessor( Integer approvalOrder ) {
       return getProcessorMap().get( approvalOrder );
    }

    //-- Static methods
    private static RoutingConfigurationMgr configMgr()
    { return ( RoutingConfigurationMgr ) Util.getConfigurationMgr(); }

    /**
     * The database manager is reached through the configuration manager each time, with no cache
     * kept here.
     */
    private static RoutingDbMgr dbMgr() { return configMgr().getDbMgr(); }

}    //    --  RoutingInvoiceApprovalRouter
