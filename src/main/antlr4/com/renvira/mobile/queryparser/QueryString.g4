/*
 * Query language of the library search box and of smart lists, read by QueryStringSQLVisitor and
 * QueryStringSanitazeVisitor (listener and visitor are kept in the source tree, not generated).
 *
 *   cell* growth*                      terms joined by the default operator
 *   "cell growth"  "cell* growth*"     phrase, phrase with wildcards
 *   a AND b   a OR b   a NOT b   NOT a  operators, any case; NOT binds tightest between two
 *                                      clauses, a leading NOT covers the rest of its group
 *   title:foo  author:"Smith J"        field and value, title:(a OR b) several values
 *   year:>=2010  added:>now-7d         one-sided range (>, >=, <, <=, =)
 *   year:[2001 TO 2005]  added:[* TO 2020-01-31]   two-sided range
 *   ( a OR b ) AND c                   groups
 *   10.1038/nature123  PMC12345  arXiv:1234.5678  US1234567B2   external ids
 *   alpha ... omega, α ... ω           greek letters
 *
 * Whitespace is kept in the parse tree (not skipped): the visitors read the text of contexts with
 * their spaces, e.g. "NOT title:x" and the two-sided range "[2001 TO 2005]".
 */
grammar QueryString;

// The build generates parser and lexer only (the listener and visitor are the Kotlin files beside
// the visitors), so the contexts get their accept() here: every context extends QueryStringContext,
// which hands a QueryStringVisitor on to the visit method of the context's rule or label.
options { contextSuperClass = QueryStringContext; }

@parser::members {
public static class QueryStringContext extends ParserRuleContext {
    public QueryStringContext() { }

    public QueryStringContext(ParserRuleContext parent, int invokingStateNumber) {
        super(parent, invokingStateNumber);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
        if (!(visitor instanceof QueryStringVisitor)) return visitor.visitChildren(this);
        QueryStringVisitor<? extends T> v = (QueryStringVisitor<? extends T>) visitor;
        if (this instanceof ClauseOrContext) return v.visitClauseOr((ClauseOrContext) this);
        if (this instanceof ClauseBasicContext) return v.visitClauseBasic((ClauseBasicContext) this);
        if (this instanceof ClauseDefaultContext) return v.visitClauseDefault((ClauseDefaultContext) this);
        if (this instanceof ClauseAndContext) return v.visitClauseAnd((ClauseAndContext) this);
        if (this instanceof ClauseNotContext) return v.visitClauseNot((ClauseNotContext) this);
        if (this instanceof QueryContext) return v.visitQuery((QueryContext) this);
        if (this instanceof AnythingContext) return v.visitAnything((AnythingContext) this);
        if (this instanceof FieldContext) return v.visitField((FieldContext) this);
        if (this instanceof Multi_valueContext) return v.visitMulti_value((Multi_valueContext) this);
        if (this instanceof NormalContext) return v.visitNormal((NormalContext) this);
        if (this instanceof One_sided_range_termContext) return v.visitOne_sided_range_term((One_sided_range_termContext) this);
        if (this instanceof Range_termContext) return v.visitRange_term((Range_termContext) this);
        if (this instanceof Two_sided_range_termContext) return v.visitTwo_sided_range_term((Two_sided_range_termContext) this);
        if (this instanceof Range_valueContext) return v.visitRange_value((Range_valueContext) this);
        if (this instanceof QuotedContext) return v.visitQuoted((QuotedContext) this);
        if (this instanceof Quoted_truncatedContext) return v.visitQuoted_truncated((Quoted_truncatedContext) this);
        if (this instanceof TruncatedContext) return v.visitTruncated((TruncatedContext) this);
        if (this instanceof ValueContext) return v.visitValue((ValueContext) this);
        if (this instanceof UnescapedContext) return v.visitUnescaped((UnescapedContext) this);
        if (this instanceof And_Context) return v.visitAnd_((And_Context) this);
        if (this instanceof Or_Context) return v.visitOr_((Or_Context) this);
        if (this instanceof Not_Context) return v.visitNot_((Not_Context) this);
        if (this instanceof AtomContext) return v.visitAtom((AtomContext) this);
        if (this instanceof ExtIdContext) return v.visitExtId((ExtIdContext) this);
        if (this instanceof ArxivContext) return v.visitArxiv((ArxivContext) this);
        if (this instanceof PmcidContext) return v.visitPmcid((PmcidContext) this);
        if (this instanceof DoiContext) return v.visitDoi((DoiContext) this);
        if (this instanceof PatentIdContext) return v.visitPatentId((PatentIdContext) this);
        if (this instanceof GreekContext) return v.visitGreek((GreekContext) this);
        if (this instanceof DateContext) return v.visitDate((DateContext) this);
        return v.visitChildren(this);
    }
}
}

// Precedence runs from the first alternative (binds tightest) to the last.
clause
    : clause not_ clause                # ClauseNot
    | clause and_ clause                # ClauseAnd
    | clause or_ clause                 # ClauseOr
    | clause WS+ clause                 # ClauseDefault
    | not_ clause                       # ClauseNot
    | atom                              # ClauseBasic
    ;

query
    : WS* ( clause WS* )? EOF
    ;

anything
    : STAR COLON STAR
    ;

field
    : TERM COLON
    ;

multi_value
    : LPAREN WS* clause WS* RPAREN
    ;

normal
    : TERM
    | NUMBER
    | TO
    | date
    ;

one_sided_range_term
    : op=( GT | GTE | LT | LTE | EQ ) WS* avalue=range_value
    ;

range_term
    : one_sided_range_term
    | two_sided_range_term
    ;

two_sided_range_term
    : ( LBRACK | LCURLY ) WS* range_value WS+ TO WS+ range_value WS* ( RBRACK | RCURLY )
    ;

range_value
    : truncated
    | quoted
    | quoted_truncated
    | normal
    | STAR
    ;

quoted
    : PHRASE
    ;

quoted_truncated
    : PHRASE_ANYTHING
    ;

truncated
    : TRUNCATED
    ;

value
    : range_term
    | extId
    | greek
    | normal
    | truncated
    | quoted
    | quoted_truncated
    | anything
    | unescaped
    ;

// A lone wildcard: any value of the field
unescaped
    : STAR
    | QMARK
    ;

and_
    : WS* AND WS*
    ;

or_
    : WS* OR WS*
    ;

// "AND NOT" between two clauses is the same as NOT
not_
    : WS* ( AND WS+ )? NOT WS*
    ;

atom
    : field WS* multi_value
    | field WS* value
    | value
    | LPAREN WS* clause WS* RPAREN
    ;

extId
    : doi
    | pmcid
    | arxiv
    | patentId
    ;

arxiv
    : ARXIV
    ;

pmcid
    : PMCID
    ;

doi
    : DOI
    ;

patentId
    : PATENT
    ;

greek
    : GREEK
    ;

date
    : DATE
    ;

// Lexer: on equal length the rule listed first wins, so ids, dates and numbers come before TERM

WS          : [ \t\r\n\u00A0\u3000]+ ;

LPAREN      : '(' ;
RPAREN      : ')' ;
LBRACK      : '[' ;
RBRACK      : ']' ;
LCURLY      : '{' ;
RCURLY      : '}' ;
COLON       : ':' ;
GTE         : '>=' ;
LTE         : '<=' ;
GT          : '>' ;
LT          : '<' ;
EQ          : '=' ;
STAR        : '*' ;
QMARK       : '?' ;

AND         : [Aa][Nn][Dd] | '&&' ;
OR          : [Oo][Rr] | '||' ;
NOT         : [Nn][Oo][Tt] ;
TO          : 'TO' ;

// 2020-01-31, 2020-01-31T10:20:30, now, now-7d (d, M, m, y, s as in rcQuery.replaceNowOp)
DATE        : DIGIT DIGIT DIGIT DIGIT '-' DIGIT DIGIT '-' DIGIT DIGIT ( 'T' DIGIT DIGIT ':' DIGIT DIGIT ( ':' DIGIT DIGIT ( '.' DIGIT+ )? )? 'Z'? )?
            | 'now' ( '-' DIGIT+ [dMmys] )?
            ;

DOI         : '10.' DIGIT+ '/' ( DOI_CHAR | '(' DOI_CHAR* ')' )+ ;
PMCID       : [Pp][Mm][Cc] DIGIT+ ;
ARXIV       : ( [Aa][Rr][Xx][Ii][Vv] ':' )? DIGIT DIGIT DIGIT DIGIT '.' DIGIT DIGIT DIGIT DIGIT DIGIT? ( 'v' DIGIT+ )?
            | [Aa][Rr][Xx][Ii][Vv] ':' [a-zA-Z-]+ ( '.' [A-Z] [A-Z] )? '/' DIGIT DIGIT DIGIT DIGIT DIGIT DIGIT DIGIT ( 'v' DIGIT+ )?
            ;
PATENT      : [A-Z] [A-Z] DIGIT DIGIT DIGIT DIGIT DIGIT+ ( '/' DIGIT+ )? ( [A-Z] DIGIT? )? ;

GREEK       : 'alpha' | 'beta' | 'gamma' | 'delta' | 'epsilon' | 'zeta' | 'eta' | 'theta' | 'iota'
            | 'kappa' | 'lambda' | 'mu' | 'nu' | 'xi' | 'omicron' | 'pi' | 'rho' | 'sigma' | 'tau'
            | 'upsilon' | 'phi' | 'chi' | 'psi' | 'omega'
            | [\u03B1-\u03C9]
            ;

NUMBER      : DIGIT+ ( '.' DIGIT+ )? ;

PHRASE          : '"' ( ESCAPED | ~["\\*?] )* '"' ;
PHRASE_ANYTHING : '"' ( ESCAPED | ~["\\] )* '"' ;

TRUNCATED   : TERM_START_CHAR TERM_CHAR* WILD ( TERM_CHAR | WILD )*
            | WILD+ TERM_CHAR ( TERM_CHAR | WILD )*
            ;

TERM        : TERM_START_CHAR TERM_CHAR* ;

fragment DIGIT           : [0-9] ;
fragment WILD            : [*?] ;
fragment ESCAPED         : '\\' . ;
fragment DOI_CHAR        : ~[ \t\r\n\u00A0\u3000"()] ;
fragment TERM_START_CHAR : ~[ \t\r\n\u00A0\u3000"()[\]{}:*?\\<>=] | ESCAPED ;
fragment TERM_CHAR       : TERM_START_CHAR | [<>=] ;
