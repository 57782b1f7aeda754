/*
 * Walks a parse tree of a query string and mirrors it as a tree of rcQuery nodes, then returns the
 * root node's build result to callers as an SQLBuilder. Every visit method follows one pattern:
 * save current, create a node whose parent is current, append it to current.children, make it
 * current, visit the grammar children, then restore the saved node. As a result, nesting in the
 * node tree matches nesting in the parse tree. visitQuery must run first because it sets root and
 * current, and rootBuilder reads root afterwards. Each node constructor receives this visitor, so
 * node code can read its public settings.
 */
package com.renvira.mobile.queryparser

import com.renvira.mobile.sqldb2.SQLBuilder
import com.renvira.mobile.sqldb2.SQLDBTable
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

/**
 * The result type is QueryPart?, but the tree is built through the current and root fields rather
 * than through return values; each override only passes on whatever visitChildren aggregated. One
 * instance holds the state of one walk, and the constructor argument becomes defaultTable.
 */
class QueryStringSQLVisitor(table: String) : QueryStringBaseVisitor<rcQuery.QueryPart?>() {
    var enableLog = false
    fun printTabs() {
        for (x in 0 until this.currlevel) {
        }
    }

    // Logging is a no-op
    fun log(str: String, level: Int) {
    }

    /**
     * Node that newly visited nodes are attached under. It is null until visitQuery sets it, and
     * every visit method dereferences it with !!, so calling any other visit method first throws
     * NullPointerException.
     */
    var current: rcQuery.QueryPart? = null
    /**
     * Replaced on every visitQuery call; rootBuilder builds SQL from it.
     */
    var root: rcQuery.QueryPart? = null
    /**
     * Not read or written within this class; nodes can reach it through the visitor they receive.
     */
    var currentOper: String = ""
    /**
     * Compared in visitClauseDefault with exact, case-sensitive equality: "AND" yields an And
     * node, and any other value, including "and" or "OR", yields an Or node.
     */
    var defaultOper: String = "AND"
    /**
     * defaultField, defaultTable and ftsMode are not read in this class; node code can read them
     * through the visitor passed to each node constructor.
     */
    var defaultField: String = "title"
    var defaultTable: String
    var currlevel = 0
    var ftsMode = false

    init {
        // Only stored here; rootBuilder takes its own SQLDBTable argument and does not consult
        // this value.
        this.defaultTable = table
    }

    /**
     * Throws NullPointerException on a null context. On a fresh visitor current is still null, so
     * the Query node gets no parent; on a reused visitor its parent would be the previous root.
     */
    override fun visitQuery(ctx: QueryStringParser.QueryContext?): rcQuery.QueryPart? {
        log("Query ( " + ctx!!.text, 1)
        this.root = rcQuery.Query(this, ctx, this.current)
        this.current = this.root
        // Children attach under root because current was just set to it.
        val visitChildren: rcQuery.QueryPart? = visitChildren(ctx)
        // Lowercasing with the default locale makes the prefix test case-insensitive: "NOT
        // title:x" becomes "not title:x" and matches "not ", while "nothing" matches neither "not
        // " nor "not(".
        val lowerCase: String = ctx.text.lowercase(Locale.getDefault())
        if (lowerCase.startsWith("not ") || lowerCase.startsWith("not(")) {
            // By this point current is root again, because every child visit restores the saved
            // node before returning, so the flag lands on the Query node.
            this.current!!.specialCaseFirstNot = true
        }
        // Runs only when the Query reports lookForSpecialCaseFirstNot. It receives a fresh counter
        // starting at 0 each time, so no count carries over between queries.
        if ((this.root as rcQuery.Query).lookForSpecialCaseFirstNot) {
            (this.root as rcQuery.Query).testSpecialNot(AtomicInteger(0))
        }
        log(" )", -1)
        // Returns the aggregated child result, not root; callers read the finished tree through
        // root or rootBuilder.
        return visitChildren
    }

    /**
     * Opens an And or Or group depending on defaultOper, then restores the saved parent so that
     * following siblings attach to the same node as this group.
     */
    override fun visitClauseDefault(ctx: QueryStringParser.ClauseDefaultContext?): rcQuery.QueryPart? {
        log("ClauseDefault (" + ctx!!.text, 1)
        val queryPart = this.current
        val And: rcQuery.QueryPart
        // Example: with defaultOper "AND" a clause becomes an And node; setting defaultOper to
        // "OR" before the walk turns the same clause into an Or node.
        if (this.defaultOper == "AND") {
            And = rcQuery.And(this, ctx, this.current)
        } else {
            And = rcQuery.Or(this, ctx, this.current)
        }
        this.current!!.children.add(And)
        this.current = And
        val visitChildren: rcQuery.QueryPart? = visitChildren(ctx)
        this.current = queryPart
        log(")", -1)
        return visitChildren
    }

    /**
     * Always opens an Or node, whatever defaultOper holds.
     */
    override fun visitClauseOr(ctx: QueryStringParser.ClauseOrContext?): rcQuery.QueryPart? {
        log("ClauseOr (" + ctx!!.text, 1)
        val queryPart = this.current
        val Or = rcQuery.Or(this, ctx, this.current)
        this.current!!.children.add(Or)
        this.current = Or
        val visitChildren: rcQuery.QueryPart? = visitChildren(ctx)
        this.current = queryPart
        log(")", -1)
        return visitChildren
    }

    /**
     * Always opens an And node, whatever defaultOper holds.
     */
    override fun visitClauseAnd(ctx: QueryStringParser.ClauseAndContext?): rcQuery.QueryPart? {
        log("ClauseAnd (" + ctx!!.text, 1)
        val queryPart = this.current
        val And = rcQuery.And(this, ctx, this.current)
        this.current!!.children.add(And)
        this.current = And
        val visitChildren: rcQuery.QueryPart? = visitChildren(ctx)
        this.current = queryPart
        log(")", -1)
        return visitChildren
    }

    /**
     * Creates a Not node and flags it when the clause text begins with "not " or "not(" in any
     * case. Unlike visitQuery, which flags the root, the flag here goes on the Not node itself.
     */
    override fun visitClauseNot(ctx: QueryStringParser.ClauseNotContext?): rcQuery.QueryPart? {
        log("ClauseNot (" + ctx!!.text, 1)
        val text = ctx.text
        val queryPart = this.current
        val Not = rcQuery.Not(this, ctx, this.current)
        val lowerCase: String = text.lowercase(Locale.getDefault())
        // Example: "not(a OR b)" and "NOT a" set the flag, while "NOTE" does not, because neither
        // a space nor a parenthesis follows "not".
        if (lowerCase.startsWith("not ") || lowerCase.startsWith("not(")) {
            Not.specialCaseFirstNot = true
        }
        this.current!!.children.add(Not)
        this.current = Not
        val visitChildren: rcQuery.QueryPart? = visitChildren(ctx)
        this.current = queryPart
        log(")", -1)
        return visitChildren
    }

    /**
     * A basic clause adds no node type of its own; a Passthrough node keeps its children in place
     * under the current node.
     */
    override fun visitClauseBasic(ctx: QueryStringParser.ClauseBasicContext?): rcQuery.QueryPart? {
        log("ClauseBasic (" + ctx!!.text, 1)
        val queryPart = this.current
        val Passthrough = rcQuery.Passthrough(this, ctx, this.current)
        this.current!!.children.add(Passthrough)
        this.current = Passthrough
        val visitChildren: rcQuery.QueryPart? = visitChildren(ctx)
        this.current = queryPart
        log(")", -1)
        return visitChildren
    }

    /**
     * Atom node; its children, such as field and value nodes, nest beneath it.
     */
    override fun visitAtom(ctx: QueryStringParser.AtomContext?): rcQuery.QueryPart? {
        log("Atom (" + ctx!!.text, 1)
        val queryPart = this.current
        val Atom = rcQuery.Atom(this, ctx, this.current)
        this.current!!.children.add(Atom)
        this.current = Atom
        val visitChildren: rcQuery.QueryPart? = visitChildren(ctx)
        this.current = queryPart
        log(")", -1)
        return visitChildren
    }

    /**
     * Field node; later children become its children until this visit restores the parent.
     */
    override fun visitField(ctx: QueryStringParser.FieldContext?): rcQuery.QueryPart? {
        log("Field (" + ctx!!.text, 1)
        val queryPart = this.current
        val Field = rcQuery.Field(this, ctx, this.current)
        this.current!!.children.add(Field)
        this.current = Field
        val visitChildren: rcQuery.QueryPart? = visitChildren(ctx)
        this.current = queryPart
        log(")", -1)
        return visitChildren
    }

    /**
     * Unescaped text is wrapped in a Passthrough node, like several other grammar rules below.
     */
    override fun visitUnescaped(ctx: QueryStringParser.UnescapedContext?): rcQuery.QueryPart? {
        log("Unescaped (" + ctx!!.text, 1)
        val queryPart = this.current
        val Passthrough = rcQuery.Passthrough(this, ctx, this.current)
        this.current!!.children.add(Passthrough)
        this.current = Passthrough
        val visitChildren: rcQuery.QueryPart? = visitChildren(ctx)
        this.current = queryPart
        log(")", -1)
        return visitChildren
    }

    /**
     * Unlike the other methods, the log call here carries no text, and the !! sits on the
     * constructor argument, so a null context still throws at node creation.
     */
    override fun visitAnything(ctx: QueryStringParser.AnythingContext?): rcQuery.QueryPart? {
        log("Anything (", 1)
        val queryPart = this.current
        val Passthrough = rcQuery.Passthrough(this, ctx!!, this.current)
        this.current!!.children.add(Passthrough)
        this.current = Passthrough
        val visitChildren: rcQuery.QueryPart? = visitChildren(ctx)
        this.current = queryPart
        log(")", -1)
        return visitChildren
    }

    /**
     * Two-sided range term becomes a TwoSided node; its range values nest beneath it as
     * Passthrough nodes.
     */
    override fun visitTwo_sided_range_term(ctx: QueryStringParser.Two_sided_range_termContext?): rcQuery.QueryPart? {
        log("Two_sided_range_term (" + ctx!!.text, 1)
        val queryPart = this.current
        val TwoSided = rcQuery.TwoSided(this, ctx, this.current)
        this.current!!.children.add(TwoSided)
        this.current = TwoSided
        val visitChildren: rcQuery.QueryPart? = visitChildren(ctx)
        this.current = queryPart
        log(")", -1)
        return visitChildren
    }

    /**
     * One-sided range term becomes a OneSided node.
     */
    override fun visitOne_sided_range_term(ctx: QueryStringParser.One_sided_range_termContext?): rcQuery.QueryPart? {
        log("One_sided_range_term (" + ctx!!.text, 1)
        val queryPart = this.current
        val OneSided = rcQuery.OneSided(this, ctx, this.current)
        this.current!!.children.add(OneSided)
        this.current = OneSided
        val visitChildren: rcQuery.QueryPart? = visitChildren(ctx)
        this.current = queryPart
        log(")", -1)
        return visitChildren
    }

    /**
     * The range term wrapper itself stays a Passthrough; the TwoSided or OneSided node below it
     * carries the range kind.
     */
    override fun visitRange_term(ctx: QueryStringParser.Range_termContext?): rcQuery.QueryPart? {
        log("Range_term (" + ctx!!.text, 1)
        val queryPart = this.current
        val Passthrough = rcQuery.Passthrough(this, ctx, this.current)
        this.current!!.children.add(Passthrough)
        this.current = Passthrough
        val visitChildren: rcQuery.QueryPart? = visitChildren(ctx)
        this.current = queryPart
        log(")", -1)
        return visitChildren
    }

    /**
     * Each range value is a Passthrough node under the range node.
     */
    override fun visitRange_value(ctx: QueryStringParser.Range_valueContext?): rcQuery.QueryPart? {
        log("Range_value (" + ctx!!.text, 1)
        val queryPart = this.current
        val Passthrough = rcQuery.Passthrough(this, ctx, this.current)
        this.current!!.children.add(Passthrough)
        this.current = Passthrough
        val visitChildren: rcQuery.QueryPart? = visitChildren(ctx)
        this.current = queryPart
        log(")", -1)
        return visitChildren
    }

    /**
     * Multi-value rule is wrapped in a Passthrough node.
     */
    override fun visitMulti_value(ctx: QueryStringParser.Multi_valueContext?): rcQuery.QueryPart? {
        log("Multi_value (" + ctx!!.text, 1)
        val queryPart = this.current
        val Passthrough = rcQuery.Passthrough(this, ctx, this.current)
        this.current!!.children.add(Passthrough)
        this.current = Passthrough
        val visitChildren: rcQuery.QueryPart? = visitChildren(ctx)
        this.current = queryPart
        log(")", -1)
        return visitChildren
    }

    /**
     * Normal terms and truncated terms both become Text nodes, so any difference between them has
     * to come from the context handed to the node.
     */
    override fun visitNormal(ctx: QueryStringParser.NormalContext?): rcQuery.QueryPart? {
        log("Normal (" + ctx!!.text, 1)
        val queryPart = this.current
        val Text = rcQuery.Text(this, ctx, this.current)
        this.current!!.children.add(Text)
        this.current = Text
        val visitChildren: rcQuery.QueryPart? = visitChildren(ctx)
        this.current = queryPart
        log(")", -1)
        return visitChildren
    }

    /**
     * Same Text node type as visitNormal; the context passed in is a TruncatedContext.
     */
    override fun visitTruncated(ctx: QueryStringParser.TruncatedContext?): rcQuery.QueryPart? {
        log("Truncated (" + ctx!!.text, 1)
        val queryPart = this.current
        val Text = rcQuery.Text(this, ctx, this.current)
        this.current!!.children.add(Text)
        this.current = Text
        val visitChildren: rcQuery.QueryPart? = visitChildren(ctx)
        this.current = queryPart
        log(")", -1)
        return visitChildren
    }

    /**
     * Quoted and quoted-truncated terms both become QuotedText nodes.
     */
    override fun visitQuoted_truncated(ctx: QueryStringParser.Quoted_truncatedContext?): rcQuery.QueryPart? {
        log("Quoted_truncated (" + ctx!!.text, 1)
        val queryPart = this.current
        val QuotedText = rcQuery.QuotedText(this, ctx, this.current)
        this.current!!.children.add(QuotedText)
        this.current = QuotedText
        val visitChildren: rcQuery.QueryPart? = visitChildren(ctx)
        this.current = queryPart
        log(")", -1)
        return visitChildren
    }

    /**
     * Same QuotedText node type as visitQuoted_truncated, built from a QuotedContext.
     */
    override fun visitQuoted(ctx: QueryStringParser.QuotedContext?): rcQuery.QueryPart? {
        log("Quoted (" + ctx!!.text, 1)
        val queryPart = this.current
        val QuotedText = rcQuery.QuotedText(this, ctx, this.current)
        this.current!!.children.add(QuotedText)
        this.current = QuotedText
        val visitChildren: rcQuery.QueryPart? = visitChildren(ctx)
        this.current = queryPart
        log(")", -1)
        return visitChildren
    }

    /**
     * The not keyword gets a NotContext node, a type separate from the Not node that
     * visitClauseNot creates.
     */
    override fun visitNot_(ctx: QueryStringParser.Not_Context?): rcQuery.QueryPart? {
        log("Not_ (" + ctx!!.text, 1)
        val queryPart = this.current
        val NotContext = rcQuery.NotContext(this, ctx, this.current)
        this.current!!.children.add(NotContext)
        this.current = NotContext
        val visitChildren: rcQuery.QueryPart? = visitChildren(ctx)
        this.current = queryPart
        log(")", -1)
        return visitChildren
    }

    /**
     * The operator keyword becomes a Noop node. It is still appended, so it keeps its position
     * among its siblings.
     */
    override fun visitOr_(ctx: QueryStringParser.Or_Context?): rcQuery.QueryPart? {
        log("Or_ (" + ctx!!.text, 1)
        val queryPart = this.current
        val Noop = rcQuery.Noop(this, ctx, this.current)
        this.current!!.children.add(Noop)
        this.current = Noop
        val visitChildren: rcQuery.QueryPart? = visitChildren(ctx)
        this.current = queryPart
        log(")", -1)
        return visitChildren
    }

    /**
     * Same handling as visitOr_: a Noop node appended in place.
     */
    override fun visitAnd_(ctx: QueryStringParser.And_Context?): rcQuery.QueryPart? {
        log("And_ (" + ctx!!.text, 1)
        val queryPart = this.current
        val Noop = rcQuery.Noop(this, ctx, this.current)
        this.current!!.children.add(Noop)
        this.current = Noop
        val visitChildren: rcQuery.QueryPart? = visitChildren(ctx)
        this.current = queryPart
        log(")", -1)
        return visitChildren
    }

    /**
     * Value wrapper is a Passthrough node; the specific value node, such as Text, Doi or Arxiv,
     * nests beneath it.
     */
    override fun visitValue(ctx: QueryStringParser.ValueContext?): rcQuery.QueryPart? {
        log("Value (" + ctx!!.text, 1)
        val queryPart = this.current
        val Passthrough = rcQuery.Passthrough(this, ctx, this.current)
        this.current!!.children.add(Passthrough)
        this.current = Passthrough
        val visitChildren: rcQuery.QueryPart? = visitChildren(ctx)
        this.current = queryPart
        log(")", -1)
        return visitChildren
    }

    /**
     * ExtId stays a Passthrough node; the identifier kinds under it get their own node types in
     * the methods that follow.
     */
    override fun visitExtId(ctx: QueryStringParser.ExtIdContext?): rcQuery.QueryPart? {
        log("ExtId (" + ctx!!.text, 1)
        val queryPart = this.current
        val Passthrough = rcQuery.Passthrough(this, ctx, this.current)
        this.current!!.children.add(Passthrough)
        this.current = Passthrough
        val visitChildren: rcQuery.QueryPart? = visitChildren(ctx)
        this.current = queryPart
        log(")", -1)
        return visitChildren
    }

    /**
     * DOI identifier gets a dedicated Doi node.
     */
    override fun visitDoi(ctx: QueryStringParser.DoiContext?): rcQuery.QueryPart? {
        log("Doi (" + ctx!!.text, 1)
        val queryPart = this.current
        val DoiContext = rcQuery.Doi(this, ctx, this.current)
        this.current!!.children.add(DoiContext)
        this.current = DoiContext
        val visitChildren: rcQuery.QueryPart? = visitChildren(ctx)
        this.current = queryPart
        log(")", -1)
        return visitChildren
    }

    /**
     * Patent identifiers are not given a dedicated type; they become plain Text nodes.
     */
    override fun visitPatentId(ctx: QueryStringParser.PatentIdContext?): rcQuery.QueryPart? {
        log("PatentId (" + ctx!!.text, 1)
        val queryPart = this.current
        val Text = rcQuery.Text(this, ctx, this.current)
        this.current!!.children.add(Text)
        this.current = Text
        val visitChildren: rcQuery.QueryPart? = visitChildren(ctx)
        this.current = queryPart
        log(")", -1)
        return visitChildren
    }

    /**
     * PMCID identifier gets a dedicated Pmcid node.
     */
    override fun visitPmcid(ctx: QueryStringParser.PmcidContext?): rcQuery.QueryPart? {
        log("Pmcid (" + ctx!!.text, 1)
        val queryPart = this.current
        val PmcidContext = rcQuery.Pmcid(this, ctx, this.current)
        this.current!!.children.add(PmcidContext)
        this.current = PmcidContext
        val visitChildren: rcQuery.QueryPart? = visitChildren(ctx)
        this.current = queryPart
        log(")", -1)
        return visitChildren
    }

    /**
     * arXiv identifier gets a dedicated Arxiv node.
     */
    override fun visitArxiv(ctx: QueryStringParser.ArxivContext?): rcQuery.QueryPart? {
        log("Arxiv (" + ctx!!.text, 1)
        val queryPart = this.current
        val Arxiv = rcQuery.Arxiv(this, ctx, this.current)
        this.current!!.children.add(Arxiv)
        this.current = Arxiv
        val visitChildren: rcQuery.QueryPart? = visitChildren(ctx)
        this.current = queryPart
        log(")", -1)
        return visitChildren
    }

    /**
     * Greek terms become plain Text nodes.
     */
    override fun visitGreek(ctx: QueryStringParser.GreekContext?): rcQuery.QueryPart? {
        log("Greek (" + ctx!!.text, 1)
        val queryPart = this.current
        val Text = rcQuery.Text(this, ctx, this.current)
        this.current!!.children.add(Text)
        this.current = Text
        val visitChildren: rcQuery.QueryPart? = visitChildren(ctx)
        this.current = queryPart
        log(")", -1)
        return visitChildren
    }

    /**
     * Dates become Noop nodes, appended in place like the operator keywords.
     */
    override fun visitDate(ctx: QueryStringParser.DateContext?): rcQuery.QueryPart? {
        log("Date (" + ctx!!.text, 1)
        val queryPart = this.current
        val Noop = rcQuery.Noop(this, ctx, this.current)
        this.current!!.children.add(Noop)
        this.current = Noop
        val visitChildren: rcQuery.QueryPart? = visitChildren(ctx)
        this.current = queryPart
        log(")", -1)
        return visitChildren
    }

    @Throws(rcQuery.QueryError::class)
    fun rootBuilder(table: SQLDBTable?): SQLBuilder {
        val root = this.root
        if (root != null) {
            val sql = root.build(table)
            if (sql is SQLBuilder) {
                return sql
            }
        }
        return SQLBuilder("")
    }
}
