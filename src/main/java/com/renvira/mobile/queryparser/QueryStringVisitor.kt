/*
 * Declares one visit method per QueryStringParser context type, each returning a value of type T,
 * for a visitor that computes a result by recursion over the parse tree. Unlike a listener, the
 * implementer controls descent: a method must itself visit the children it needs and combine their
 * T results, or those subtrees are skipped.
 */
package com.renvira.mobile.queryparser

import org.antlr.v4.runtime.tree.ParseTreeVisitor

/**
 * Extending ParseTreeVisitor<T> adds the generic visit, visitChildren, visitTerminal and
 * visitErrorNode, which an implementer must also supply, for example by extending
 * AbstractParseTreeVisitor.
 */
interface QueryStringVisitor<T> : ParseTreeVisitor<T> {
    /**
     * Because ctx is nullable, each override must decide what T to return for null.
     */
    fun visitClauseOr(ctx: QueryStringParser.ClauseOrContext?): T
    fun visitClauseBasic(ctx: QueryStringParser.ClauseBasicContext?): T
    fun visitClauseDefault(ctx: QueryStringParser.ClauseDefaultContext?): T
    fun visitClauseAnd(ctx: QueryStringParser.ClauseAndContext?): T
    fun visitClauseNot(ctx: QueryStringParser.ClauseNotContext?): T
    fun visitQuery(ctx: QueryStringParser.QueryContext?): T
    fun visitAnything(ctx: QueryStringParser.AnythingContext?): T
    fun visitField(ctx: QueryStringParser.FieldContext?): T
    fun visitMulti_value(ctx: QueryStringParser.Multi_valueContext?): T
    fun visitNormal(ctx: QueryStringParser.NormalContext?): T
    fun visitOne_sided_range_term(ctx: QueryStringParser.One_sided_range_termContext?): T
    fun visitRange_term(ctx: QueryStringParser.Range_termContext?): T
    fun visitTwo_sided_range_term(ctx: QueryStringParser.Two_sided_range_termContext?): T
    fun visitRange_value(ctx: QueryStringParser.Range_valueContext?): T
    fun visitQuoted(ctx: QueryStringParser.QuotedContext?): T
    fun visitQuoted_truncated(ctx: QueryStringParser.Quoted_truncatedContext?): T
    fun visitTruncated(ctx: QueryStringParser.TruncatedContext?): T
    fun visitValue(ctx: QueryStringParser.ValueContext?): T
    fun visitUnescaped(ctx: QueryStringParser.UnescapedContext?): T
    fun visitAnd_(ctx: QueryStringParser.And_Context?): T
    fun visitOr_(ctx: QueryStringParser.Or_Context?): T
    fun visitNot_(ctx: QueryStringParser.Not_Context?): T
    fun visitAtom(ctx: QueryStringParser.AtomContext?): T
    fun visitExtId(ctx: QueryStringParser.ExtIdContext?): T
    fun visitArxiv(ctx: QueryStringParser.ArxivContext?): T
    fun visitPmcid(ctx: QueryStringParser.PmcidContext?): T
    fun visitDoi(ctx: QueryStringParser.DoiContext?): T
    fun visitPatentId(ctx: QueryStringParser.PatentIdContext?): T
    fun visitGreek(ctx: QueryStringParser.GreekContext?): T
    fun visitDate(ctx: QueryStringParser.DateContext?): T
}
