/*
 * Supplies a pass-through default for each rule of the query grammar. Every visit method hands the
 * node to visitChildren from ANTLR's AbstractParseTreeVisitor. That method visits the children in
 * order and, by default, keeps only the last child's result, starting from null. A subclass
 * overrides just the rules it acts on, and rules it ignores still have their children visited.
 */
package com.renvira.mobile.queryparser

import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor

/**
 * T is whatever the visits return. Because the inherited defaultResult is null unless overridden,
 * a rule with no children yields null.
 */
open class QueryStringBaseVisitor<T> : AbstractParseTreeVisitor<T>(), QueryStringVisitor<T> {

    /**
     * Like every method here, this returns the aggregated result of the children. Overriding
     * aggregateResult or defaultResult in a subclass therefore changes what all these defaults
     * return at once.
     */
    override fun visitValue(ctx: QueryStringParser.ValueContext?): T {
        return visitChildren(ctx)
    }

    override fun visitExtId(ctx: QueryStringParser.ExtIdContext?): T {
        return visitChildren(ctx)
    }

    override fun visitDoi(ctx: QueryStringParser.DoiContext?): T {
        return visitChildren(ctx)
    }

    override fun visitPmcid(ctx: QueryStringParser.PmcidContext?): T {
        return visitChildren(ctx)
    }

    override fun visitArxiv(ctx: QueryStringParser.ArxivContext?): T {
        return visitChildren(ctx)
    }

    override fun visitGreek(ctx: QueryStringParser.GreekContext?): T {
        return visitChildren(ctx)
    }

    override fun visitPatentId(ctx: QueryStringParser.PatentIdContext?): T {
        return visitChildren(ctx)
    }

    /**
     * Entry rule of the tree that QueryStringParser.query() returns, so visit(tree) lands here
     * first. Without an override, the whole walk runs through the defaults below.
     */
    override fun visitQuery(ctx: QueryStringParser.QueryContext?): T {
        return visitChildren(ctx)
    }

    /**
     * Each clause rule visits its sub-clauses in order. A subclass that must combine them needs
     * its own override, since the default keeps only the last sub-clause's value.
     */
    override fun visitClauseDefault(ctx: QueryStringParser.ClauseDefaultContext?): T {
        return visitChildren(ctx)
    }

    override fun visitClauseOr(ctx: QueryStringParser.ClauseOrContext?): T {
        return visitChildren(ctx)
    }

    override fun visitClauseAnd(ctx: QueryStringParser.ClauseAndContext?): T {
        return visitChildren(ctx)
    }

    override fun visitClauseNot(ctx: QueryStringParser.ClauseNotContext?): T {
        return visitChildren(ctx)
    }

    override fun visitClauseBasic(ctx: QueryStringParser.ClauseBasicContext?): T {
        return visitChildren(ctx)
    }

    override fun visitAtom(ctx: QueryStringParser.AtomContext?): T {
        return visitChildren(ctx)
    }

    override fun visitField(ctx: QueryStringParser.FieldContext?): T {
        return visitChildren(ctx)
    }

    override fun visitUnescaped(ctx: QueryStringParser.UnescapedContext?): T {
        return visitChildren(ctx)
    }

    override fun visitAnything(ctx: QueryStringParser.AnythingContext?): T {
        return visitChildren(ctx)
    }

    /**
     * With the default aggregation, a two-sided range returns only what its last child produced,
     * not both bounds.
     */
    override fun visitTwo_sided_range_term(ctx: QueryStringParser.Two_sided_range_termContext?): T {
        return visitChildren(ctx)
    }

    override fun visitOne_sided_range_term(ctx: QueryStringParser.One_sided_range_termContext?): T {
        return visitChildren(ctx)
    }

    override fun visitRange_term(ctx: QueryStringParser.Range_termContext?): T {
        return visitChildren(ctx)
    }

    override fun visitRange_value(ctx: QueryStringParser.Range_valueContext?): T {
        return visitChildren(ctx)
    }

    override fun visitMulti_value(ctx: QueryStringParser.Multi_valueContext?): T {
        return visitChildren(ctx)
    }

    override fun visitNormal(ctx: QueryStringParser.NormalContext?): T {
        return visitChildren(ctx)
    }

    override fun visitTruncated(ctx: QueryStringParser.TruncatedContext?): T {
        return visitChildren(ctx)
    }

    override fun visitQuoted_truncated(ctx: QueryStringParser.Quoted_truncatedContext?): T {
        return visitChildren(ctx)
    }

    override fun visitQuoted(ctx: QueryStringParser.QuotedContext?): T {
        return visitChildren(ctx)
    }

    override fun visitNot_(ctx: QueryStringParser.Not_Context?): T {
        return visitChildren(ctx)
    }

    override fun visitAnd_(ctx: QueryStringParser.And_Context?): T {
        return visitChildren(ctx)
    }

    override fun visitOr_(ctx: QueryStringParser.Or_Context?): T {
        return visitChildren(ctx)
    }

    /**
     * Dates get no special treatment by default, so any date handling has to come from a subclass
     * override.
     */
    override fun visitDate(ctx: QueryStringParser.DateContext?): T {
        return visitChildren(ctx)
    }


}
