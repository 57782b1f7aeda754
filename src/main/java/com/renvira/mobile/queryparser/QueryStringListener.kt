/*
 * Declares callbacks for walking a QueryStringParser parse tree, with an enter method and an exit
 * method for each context type. With ANTLR's ParseTreeWalker, enter runs when a node is reached,
 * before its children are walked, and exit runs after all of them, so nested constructs give
 * properly nested enter and exit calls. An implementation can keep its own stack or builder state,
 * pushing on enter and popping or combining on exit. None of these methods has a body, so an
 * implementer must supply every one, even if it is empty, along with the generic methods inherited
 * from ParseTreeListener.
 */
package com.renvira.mobile.queryparser

import org.antlr.v4.runtime.tree.ParseTreeListener

/**
 * A ParseTreeWalker calls the generic enterEveryRule and exitEveryRule itself and reaches the
 * typed methods below through each context's enterRule and exitRule. The context classes therefore
 * decide which pair fires for a node.
 */
interface QueryStringListener : ParseTreeListener {
    /**
     * Every ctx parameter is declared nullable, so an implementation must null-check or use safe
     * calls before it reads children or text.
     */
    fun enterClauseOr(ctx: QueryStringParser.ClauseOrContext?)
    /**
     * An exit method sees its node after all descendants have been walked, so values stored by the
     * children's exit methods are ready to combine here.
     */
    fun exitClauseOr(ctx: QueryStringParser.ClauseOrContext?)
    fun enterClauseBasic(ctx: QueryStringParser.ClauseBasicContext?)
    fun exitClauseBasic(ctx: QueryStringParser.ClauseBasicContext?)
    fun enterClauseDefault(ctx: QueryStringParser.ClauseDefaultContext?)
    fun exitClauseDefault(ctx: QueryStringParser.ClauseDefaultContext?)
    fun enterClauseAnd(ctx: QueryStringParser.ClauseAndContext?)
    fun exitClauseAnd(ctx: QueryStringParser.ClauseAndContext?)
    fun enterClauseNot(ctx: QueryStringParser.ClauseNotContext?)
    fun exitClauseNot(ctx: QueryStringParser.ClauseNotContext?)
    /**
     * If a walk starts at a QueryContext, enterQuery is the first typed call and exitQuery the
     * last, which suits setup and collecting the final result.
     */
    fun enterQuery(ctx: QueryStringParser.QueryContext?)
    fun exitQuery(ctx: QueryStringParser.QueryContext?)
    fun enterAnything(ctx: QueryStringParser.AnythingContext?)
    fun exitAnything(ctx: QueryStringParser.AnythingContext?)
    fun enterField(ctx: QueryStringParser.FieldContext?)
    fun exitField(ctx: QueryStringParser.FieldContext?)
    fun enterMulti_value(ctx: QueryStringParser.Multi_valueContext?)
    fun exitMulti_value(ctx: QueryStringParser.Multi_valueContext?)
    fun enterNormal(ctx: QueryStringParser.NormalContext?)
    fun exitNormal(ctx: QueryStringParser.NormalContext?)
    fun enterOne_sided_range_term(ctx: QueryStringParser.One_sided_range_termContext?)
    fun exitOne_sided_range_term(ctx: QueryStringParser.One_sided_range_termContext?)
    fun enterRange_term(ctx: QueryStringParser.Range_termContext?)
    fun exitRange_term(ctx: QueryStringParser.Range_termContext?)
    fun enterTwo_sided_range_term(ctx: QueryStringParser.Two_sided_range_termContext?)
    fun exitTwo_sided_range_term(ctx: QueryStringParser.Two_sided_range_termContext?)
    fun enterRange_value(ctx: QueryStringParser.Range_valueContext?)
    fun exitRange_value(ctx: QueryStringParser.Range_valueContext?)
    fun enterQuoted(ctx: QueryStringParser.QuotedContext?)
    fun exitQuoted(ctx: QueryStringParser.QuotedContext?)
    fun enterQuoted_truncated(ctx: QueryStringParser.Quoted_truncatedContext?)
    fun exitQuoted_truncated(ctx: QueryStringParser.Quoted_truncatedContext?)
    fun enterTruncated(ctx: QueryStringParser.TruncatedContext?)
    fun exitTruncated(ctx: QueryStringParser.TruncatedContext?)
    fun enterValue(ctx: QueryStringParser.ValueContext?)
    fun exitValue(ctx: QueryStringParser.ValueContext?)
    fun enterUnescaped(ctx: QueryStringParser.UnescapedContext?)
    fun exitUnescaped(ctx: QueryStringParser.UnescapedContext?)
    fun enterAnd_(ctx: QueryStringParser.And_Context?)
    fun exitAnd_(ctx: QueryStringParser.And_Context?)
    fun enterOr_(ctx: QueryStringParser.Or_Context?)
    fun exitOr_(ctx: QueryStringParser.Or_Context?)
    fun enterNot_(ctx: QueryStringParser.Not_Context?)
    fun exitNot_(ctx: QueryStringParser.Not_Context?)
    fun enterAtom(ctx: QueryStringParser.AtomContext?)
    fun exitAtom(ctx: QueryStringParser.AtomContext?)
    fun enterExtId(ctx: QueryStringParser.ExtIdContext?)
    fun exitExtId(ctx: QueryStringParser.ExtIdContext?)
    fun enterArxiv(ctx: QueryStringParser.ArxivContext?)
    fun exitArxiv(ctx: QueryStringParser.ArxivContext?)
    fun enterPmcid(ctx: QueryStringParser.PmcidContext?)
    fun exitPmcid(ctx: QueryStringParser.PmcidContext?)
    fun enterDoi(ctx: QueryStringParser.DoiContext?)
    fun exitDoi(ctx: QueryStringParser.DoiContext?)
    fun enterPatentId(ctx: QueryStringParser.PatentIdContext?)
    fun exitPatentId(ctx: QueryStringParser.PatentIdContext?)
    fun enterGreek(ctx: QueryStringParser.GreekContext?)
    fun exitGreek(ctx: QueryStringParser.GreekContext?)
    fun enterDate(ctx: QueryStringParser.DateContext?)
    fun exitDate(ctx: QueryStringParser.DateContext?)
}
