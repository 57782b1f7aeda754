package com.renvira.mobile.queryparser

import org.antlr.v4.runtime.ParserRuleContext
import org.antlr.v4.runtime.tree.ErrorNode
import org.antlr.v4.runtime.tree.TerminalNode

/**
 * This class provides an empty implementation of [QueryStringListener].
 */
class QueryStringBaseListener : QueryStringListener {
    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterQuery(ctx: QueryStringParser.QueryContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitQuery(ctx: QueryStringParser.QueryContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterClauseDefault(ctx: QueryStringParser.ClauseDefaultContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitClauseDefault(ctx: QueryStringParser.ClauseDefaultContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterClauseOr(ctx: QueryStringParser.ClauseOrContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitClauseOr(ctx: QueryStringParser.ClauseOrContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterClauseAnd(ctx: QueryStringParser.ClauseAndContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitClauseAnd(ctx: QueryStringParser.ClauseAndContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterClauseNot(ctx: QueryStringParser.ClauseNotContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitClauseNot(ctx: QueryStringParser.ClauseNotContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterClauseBasic(ctx: QueryStringParser.ClauseBasicContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitClauseBasic(ctx: QueryStringParser.ClauseBasicContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterValue(ctx: QueryStringParser.ValueContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitValue(ctx: QueryStringParser.ValueContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterAtom(ctx: QueryStringParser.AtomContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitAtom(ctx: QueryStringParser.AtomContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterField(ctx: QueryStringParser.FieldContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitField(ctx: QueryStringParser.FieldContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterUnescaped(ctx: QueryStringParser.UnescapedContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitUnescaped(ctx: QueryStringParser.UnescapedContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterAnything(ctx: QueryStringParser.AnythingContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitAnything(ctx: QueryStringParser.AnythingContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterTwo_sided_range_term(ctx: QueryStringParser.Two_sided_range_termContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitTwo_sided_range_term(ctx: QueryStringParser.Two_sided_range_termContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterOne_sided_range_term(ctx: QueryStringParser.One_sided_range_termContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitOne_sided_range_term(ctx: QueryStringParser.One_sided_range_termContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterRange_term(ctx: QueryStringParser.Range_termContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitRange_term(ctx: QueryStringParser.Range_termContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterRange_value(ctx: QueryStringParser.Range_valueContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitRange_value(ctx: QueryStringParser.Range_valueContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterMulti_value(ctx: QueryStringParser.Multi_valueContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitMulti_value(ctx: QueryStringParser.Multi_valueContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterNormal(ctx: QueryStringParser.NormalContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitNormal(ctx: QueryStringParser.NormalContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterTruncated(ctx: QueryStringParser.TruncatedContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitTruncated(ctx: QueryStringParser.TruncatedContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterQuoted_truncated(ctx: QueryStringParser.Quoted_truncatedContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitQuoted_truncated(ctx: QueryStringParser.Quoted_truncatedContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterQuoted(ctx: QueryStringParser.QuotedContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitQuoted(ctx: QueryStringParser.QuotedContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterNot_(ctx: QueryStringParser.Not_Context?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitNot_(ctx: QueryStringParser.Not_Context?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterAnd_(ctx: QueryStringParser.And_Context?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitAnd_(ctx: QueryStringParser.And_Context?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterOr_(ctx: QueryStringParser.Or_Context?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitOr_(ctx: QueryStringParser.Or_Context?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterDate(ctx: QueryStringParser.DateContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitDate(ctx: QueryStringParser.DateContext?) {}

/**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterExtId(ctx: QueryStringParser.ExtIdContext?){}

/**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitExtId(ctx: QueryStringParser.ExtIdContext?){}

/**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterDoi(ctx: QueryStringParser.DoiContext?){}

/**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitDoi(ctx: QueryStringParser.DoiContext?){}

/**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterPmcid(ctx: QueryStringParser.PmcidContext?){}

/**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitPmcid(ctx: QueryStringParser.PmcidContext?){}

/**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterArxiv(ctx: QueryStringParser.ArxivContext?){}

/**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitArxiv(ctx: QueryStringParser.ArxivContext?){}

/**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterGreek(ctx: QueryStringParser.GreekContext?){}

/**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitGreek(ctx: QueryStringParser.GreekContext?){}

/**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterPatentId(ctx: QueryStringParser.PatentIdContext?){}

/**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitPatentId(ctx: QueryStringParser.PatentIdContext?){}


    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun enterEveryRule(ctx: ParserRuleContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun exitEveryRule(ctx: ParserRuleContext?) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun visitTerminal(node: TerminalNode) {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    override fun visitErrorNode(node: ErrorNode) {}
}
