/*
 * Walks the parse tree of a query string and mirrors it as a tree of StringPart nodes, then turns
 * that tree back into a normalized query string or a flat vector of query components. Each visit
 * method creates a node named after its grammar rule and attaches it to `current`. It makes that
 * node current while its children are visited, then puts the previous node back, so `current`
 * works as an implicit stack. A few visits rewrite the parent node instead: Greek letters expand
 * to an OR pair, and runs of hyphens collapse. Identifier rules record extId or patentId, which
 * cut buildStruct and buildString short; both build methods read state left by a prior visit that
 * begins at visitQuery.
 */
package com.renvira.mobile.queryparser

import com.renvira.mobile.misc.Helpers
import com.renvira.mobile.queryparser.rcQuery.QueryComponent
import com.renvira.mobile.queryparser.rcQuery.QueryPart
import com.renvira.mobile.queryparser.rcQuery.StringPart
import java.util.Locale
import java.util.Vector
import java.util.concurrent.atomic.AtomicInteger

class QueryStringSanitazeVisitor : QueryStringBaseVisitor<QueryPart?>() {
  /**
   * Node that new children are attached to; every visit method restores its previous value before
   * returning, so after a full walk it points at root again.
   */
  var current: QueryPart? = null
  /**
   * Set by visitQuery; while it is null the build methods render nothing from the tree.
   */
  var root: QueryPart? = null
  var ftsMode = false
  /**
   * Copied from the buildString argument before rendering starts.
   */
  var appendDefOper = false

  //Query rewrite variables
  var extId = ""
  var extType = ""
  /**
   * Set by visitPatentId and checked after extId, so a non-empty extId takes precedence in both
   * build methods.
   */
  var patentId = ""


  var currentOper = ""
  var defaultOper = "AND"
  var defaultField = "title"
  var defaultTable = ""
  var enableLog: Boolean = false

  /**
   * Nesting depth kept by log: each visit adds 1 on entry and subtracts 1 on exit.
   */
  var currlevel = 0

  /**
   * Emits one separate "-+" log call per current nesting level.
   */
  fun printTabs() {
    for (x in 0 until currlevel) Helpers.log("system", "-+")
  }

  /**
   * Does nothing unless enableLog is set; otherwise it adds the signed level to currlevel, and a
   * level of 0 leaves the depth unchanged.
   */
  fun log(str: String, level: Int) {
    if (!enableLog) return
    if (level < 0) currlevel += level
    if (level > 0) currlevel += level
  }

  companion object {
    /**
     * Spelled-out lowercase letter names mapped to their Greek characters; lookups are
     * case-sensitive, so "Alpha" is not found.
     */
    protected var GREEK_LETTERS1: HashMap<String, String> = HashMap<String, String>()

    init {
      GREEK_LETTERS1.put("alpha", "\u03B1")
      GREEK_LETTERS1.put("beta", "\u03B2")
      GREEK_LETTERS1.put("gamma", "\u03B3")
      GREEK_LETTERS1.put("delta", "\u03B4")
      GREEK_LETTERS1.put("epsilon", "\u03B5")
      GREEK_LETTERS1.put("zeta", "\u03B6")
      GREEK_LETTERS1.put("eta", "\u03B7")
      GREEK_LETTERS1.put("theta", "\u03B8")
      GREEK_LETTERS1.put("iota", "\u03B9")
      GREEK_LETTERS1.put("kappa", "\u03BA")
      GREEK_LETTERS1.put("lambda", "\u03BB")
      GREEK_LETTERS1.put("mu", "\u03BC")
      GREEK_LETTERS1.put("nu", "\u03BD")
      GREEK_LETTERS1.put("xi", "\u03BE")
      GREEK_LETTERS1.put("omicron", "\u03BF")
      GREEK_LETTERS1.put("pi", "\u03C0")
      GREEK_LETTERS1.put("rho", "\u03C1")
      GREEK_LETTERS1.put("sigma", "\u03C3")
      GREEK_LETTERS1.put("tau", "\u03C4")
      GREEK_LETTERS1.put("upsilon", "\u03C5")
      GREEK_LETTERS1.put("phi", "\u03C6")
      GREEK_LETTERS1.put("chi", "\u03C7")
      GREEK_LETTERS1.put("psi", "\u03C8")
      GREEK_LETTERS1.put("omega", "\u03C9")
    }

    /**
     * Reverse of GREEK_LETTERS1, from Greek character to spelled name, so visitGreek can expand
     * input written either way.
     */
    protected var GREEK_LETTERS2: HashMap<String, String> = HashMap<String, String>()

    init {
      GREEK_LETTERS2.put("\u03B1", "alpha") //greek alpha
      GREEK_LETTERS2.put("\u03B2", "beta") //greek lowercase beta
      GREEK_LETTERS2.put("\u03B3", "gamma") //greek lowercase gamma
      GREEK_LETTERS2.put("\u03B4", "delta") //greek lowercase delta
      GREEK_LETTERS2.put("\u03B5", "epsilon") //greek lowercase epsilon
      GREEK_LETTERS2.put("\u03B6", "zeta") // greek lowercase zeta
      GREEK_LETTERS2.put("\u03B7", "eta") //greek lowercase eta
      GREEK_LETTERS2.put("\u03B8", "theta") // greek lowercase theta
      GREEK_LETTERS2.put("\u03B9", "iota") //greek lowercase iota
      GREEK_LETTERS2.put("\u03BA", "kappa") // greek lowercase kappa
      GREEK_LETTERS2.put("\u03BB", "lambda") // greek lowercase lambda
      GREEK_LETTERS2.put("\u03BC", "mu") // greek lowercase mu
      GREEK_LETTERS2.put("\u03BD", "nu") // greek lowercase nu
      GREEK_LETTERS2.put("\u03BE", "xi") // greek lowercase xi
      GREEK_LETTERS2.put("\u03BF", "omicron") // greek lowercase omicron
      GREEK_LETTERS2.put("\u03C0", "pi") // greek lowercase pi
      GREEK_LETTERS2.put("\u03C1", "rho") // greek lowercase rho
      GREEK_LETTERS2.put("\u03C3", "sigma") // greek lowercase sigma
      GREEK_LETTERS2.put("\u03C4", "tau") // greek lowercase tau
      GREEK_LETTERS2.put("\u03C5", "upsilon") // greek lowercase upsilon
      GREEK_LETTERS2.put("\u03C6", "phi") // greek lowercase phi
      GREEK_LETTERS2.put("\u03C7", "chi") // greek lowercase chi
      GREEK_LETTERS2.put("\u03C8", "psi") // greek lowercase psi
      GREEK_LETTERS2.put("\u03C9", "omega") // greek lowercase omega
    }
  }


  override fun visitQuery(ctx: QueryStringParser.QueryContext?): QueryPart? {
    // The root's parent is whatever `current` holds before the walk, which is null on a fresh
    // instance.
    root = StringPart("Query", "", this, ctx!!, current)
    current = root
    val res: QueryPart? = visitChildren(ctx)
    val querytext = ctx.text

    //Special case for queries starting with "not"
    if (querytext.lowercase(Locale.getDefault()).startsWith("not ") || querytext.lowercase(Locale.getDefault()).startsWith("not(")) {
      current!!.specialCaseFirstNot = true
    }
    // `current` is root again here, because every child visit restored it; the counter starts at 0
    // and is handed to testSpecialNot.
    if (current!!.lookForSpecialCaseFirstNot) {
      val num = AtomicInteger(0)
      (root as StringPart).testSpecialNot(num)
    }
    log(" )", -1)
    return res
  }

  override fun visitClauseDefault(ctx: QueryStringParser.ClauseDefaultContext?): QueryPart? {
    log("ClauseDefault (" + ctx!!.text, 1)
    val res: QueryPart?

    //Put this clauseDefault into an AND clause polishing the tree a bit
    val previous = current
    // Wraps the default-operator clause in its own AND node, which gets the extra " " argument
    // that the explicit AND clause does not.
    val and = StringPart("AND", "", " ", this, ctx, current)
    current!!.children.add(and)
    current = and
    res = visitChildren(ctx)
    // Parentheses are added only when the clause produced more than one child; "a b" yields two
    // children and becomes "(...)", while a single term stays bare.
    if (current!!.children.size > 1) {
      and.prefix = "("
      and.postfix = ")"
    }


    current = previous
    log(")", -1)
    return res
  }

  override fun visitClauseOr(ctx: QueryStringParser.ClauseOrContext?): QueryPart? {
    log("ClauseOr (" + ctx!!.text, 1)
    val res: QueryPart?

    //Put this clauseOr into an OR clause polishing the tree a bit
    val previous = current
    val or = StringPart("OR", "", this, ctx, current)
    current!!.children.add(or)
    current = or
    res = visitChildren(ctx)
    // A clause with several children and parse depth above 4 gets "(" on itself and a closing ")"
    // through a trailing empty OR child. After the other children, that child closes the group, so
    // shallow top-level ORs are left unbracketed.
    if ((current as StringPart).children.size > 1) {
      if (ctx.depth() > 4) {
        or.prefix = "("
        // Its parent is `current`, which at this point is the OR node itself.
        val or2 = StringPart("OR", "", this, ctx, current)
        or2.postfix = ")"
        (current as StringPart).children.add(or2)
      }
    }
    current = previous
    log(")", -1)
    return res
  }

  override fun visitClauseAnd(ctx: QueryStringParser.ClauseAndContext?): QueryPart? {
    log("ClauseAnd (" + ctx!!.text, 1)
    val res: QueryPart?

    val previous = current
    val and = StringPart("AND", "", this, ctx, current)
    current!!.children.add(and)
    current = and
    res = visitChildren(ctx)

    // Same bracketing rule as visitClauseOr: with more than one child and depth above 4, "(" goes
    // on the node and ")" goes on an appended empty AND child.
    if ((current as StringPart).children.size > 1) {
      if (ctx.depth() > 4) {
        and.prefix = "("
        val and2 = StringPart("AND", "", this, ctx, current)
        and2.postfix = ")"
        (current as StringPart).children.add(and2)
      }
    }
    current = previous
    log(")", -1)
    return res
  }

  override fun visitClauseNot(ctx: QueryStringParser.ClauseNotContext?): QueryPart? {
    log("ClauseNot (" + ctx!!.text, 1)
    val res: QueryPart?
    val querytext = ctx.text

    val previous = current
    val not = StringPart("NOT", "", this, ctx, current)
    //Check for special case NOT query starting (only the clause that starts the query: the root adds its own NOT)
    if (ctx.start.tokenIndex == 0 && (querytext.lowercase(Locale.getDefault()).startsWith("not ") || querytext.lowercase(Locale.getDefault()).startsWith("not("))) {
      not.specialCaseFirstNot = true
    }
    current!!.children.add(not)

    current = not
    res = visitChildren(ctx)

    current = previous
    log(")", -1)
    return res
  }


  override fun visitClauseBasic(ctx: QueryStringParser.ClauseBasicContext?): QueryPart? {
    log("ClauseBasic (" + ctx!!.text, 1)
    val res: QueryPart?
    val previous = current
    // BASIC and ATOM nodes carry a single space as their data, unlike most structural nodes, which
    // carry an empty string.
    val basic = StringPart("BASIC", " ", this, ctx, current)
    current!!.children.add(basic)
    current = basic
    res = visitChildren(ctx)
    current = previous
    log(")", -1)
    return res
  }


  override fun visitAtom(ctx: QueryStringParser.AtomContext?): QueryPart? {
    log("Atom (" + ctx!!.text, 1)
    val res: QueryPart?
    val previous = current
    val atom = StringPart("ATOM", " ", this, ctx, current)
    current!!.children.add(atom)
    current = atom
    res = visitChildren(ctx)
    current = previous
    log(")", -1)
    return res
  }

  override fun visitField(ctx: QueryStringParser.FieldContext?): QueryPart? {
    log("Field (" + ctx!!.text, 1)
    val res: QueryPart?
    val previous = current
    // The node's data is the field's full source text, which compact later merges with a following
    // VALUE component.
    val field = StringPart("FIELD", ctx.text, this, ctx, current)
    current!!.children.add(field)
    current = field
    res = visitChildren(ctx)
    current = previous
    log(")", -1)
    return res
  }

  override fun visitUnescaped(ctx: QueryStringParser.UnescapedContext?): QueryPart? {
    log("Unescaped (" + ctx!!.text, 1)
    val res: QueryPart?
    val previous = current
    val unescaped = StringPart("UNESCAPED", "", this, ctx, current)
    current!!.children.add(unescaped)
    current = unescaped
    res = visitChildren(ctx)
    current = previous
    log(")", -1)
    return res
  }

  override fun visitAnything(ctx: QueryStringParser.AnythingContext?): QueryPart? {
    log("Anything (", 1)
    val res: QueryPart?
    val previous = current
    val anything = StringPart("ANY", "", this, ctx!!, current)
    current!!.children.add(anything)
    current = anything
    res = visitChildren(ctx)
    current = previous
    log(")", -1)
    return res
  }

  override fun visitTwo_sided_range_term(ctx: QueryStringParser.Two_sided_range_termContext?): QueryPart? {
    log("Two_sided_range_term (" + ctx!!.text, 1)
    val res: QueryPart?
    val previous = current
    val two = StringPart("TWOSIDED", "", this, ctx, current)
    current!!.children.add(two)
    current = two
    res = visitChildren(ctx)
    current = previous
    log(")", -1)
    return res
  }


  override fun visitOne_sided_range_term(ctx: QueryStringParser.One_sided_range_termContext?): QueryPart? {
    log("One_sided_range_term (" + ctx!!.text, 1)
    val res: QueryPart?
    val previous = current
    val one = StringPart("ONESIDED", "", this, ctx, current)
    current!!.children.add(one)
    current = one
    res = visitChildren(ctx)
    current = previous
    log(")", -1)
    return res
  }


  override fun visitRange_term(ctx: QueryStringParser.Range_termContext?): QueryPart? {
    log("Range_term (" + ctx!!.text, 1)
    val res: QueryPart?
    val previous = current
    val range = StringPart("RANGETERM", "", this, ctx, current)
    current!!.children.add(range)
    current = range
    res = visitChildren(ctx)
    current = previous
    log(")", -1)
    return res
  }


  override fun visitRange_value(ctx: QueryStringParser.Range_valueContext?): QueryPart? {
    log("Range_value (" + ctx!!.text, 1)
    val res: QueryPart?
    val previous = current
    val range = StringPart("RANGEVAL", "", this, ctx, current)
    current!!.children.add(range)
    current = range
    res = visitChildren(ctx)
    current = previous
    log(")", -1)
    return res
  }


  override fun visitMulti_value(ctx: QueryStringParser.Multi_valueContext?): QueryPart? {
    log("Multi_value (" + ctx!!.text, 1)
    val res: QueryPart?
    val previous = current
    val multi = StringPart("MULTIVAL", "", this, ctx, current)
    current!!.children.add(multi)
    current = multi
    res = visitChildren(ctx)
    current = previous
    log(")", -1)
    return res
  }


  override fun visitNormal(ctx: QueryStringParser.NormalContext?): QueryPart? {
    log("Normal (" + ctx!!.text, 1)
    val res: QueryPart?
    val previous = current
    val normal = StringPart("NORMAL", "", this, ctx, current)
    current!!.children.add(normal)
    current = normal
    res = visitChildren(ctx)
    current = previous
    log(")", -1)
    return res
  }


  override fun visitTruncated(ctx: QueryStringParser.TruncatedContext?): QueryPart? {
    log("Truncated (" + ctx!!.text, 1)
    val res: QueryPart?
    val current1 = current as StringPart?
    val trunc = StringPart("TRUNC", "", this, ctx, current)

    //Normalize runs of - to a single -
    if (current1!!.partname == "VALUE") {
      val ttext = ctx.text
      val newtext = ttext.replace("-+".toRegex(), "-")
      current1.data = newtext
    }

    current!!.children.add(trunc)
    current = trunc
    res = visitChildren(ctx)
    // current1 is the same node that `current` held on entry, so this restores it just as the
    // other visits do.
    current = current1
    log(")", -1)
    return res
  }

  override fun visitQuoted_truncated(ctx: QueryStringParser.Quoted_truncatedContext?): QueryPart? {
    log("Quoted_truncated (" + ctx!!.text, 1)
    val res: QueryPart?
    val previous = current
    val qtrunc = StringPart("QUOTEDTRUNC", "", this, ctx, current)
    current!!.children.add(qtrunc)
    current = qtrunc
    res = visitChildren(ctx)
    current = previous
    log(")", -1)
    return res
  }


  override fun visitQuoted(ctx: QueryStringParser.QuotedContext?): QueryPart? {
    log("Quoted (" + ctx!!.text, 1)
    val res: QueryPart?
    val previous = current
    val quoted = StringPart("QUOTED", "", this, ctx, current)
    current!!.children.add(quoted)
    current = quoted
    res = visitChildren(ctx)
    current = previous
    log(")", -1)
    return res
  }


  override fun visitNot_(ctx: QueryStringParser.Not_Context?): QueryPart? {
    log("Not_ (" + ctx!!.text, 1)
    val res: QueryPart?
    val previous = current
    // The operator nodes carry their keyword as data, with a leading space that separates it from
    // the previous term in the rendered string.
    val not = StringPart("NOT", " NOT ", this, ctx, current)
    current!!.children.add(not)
    current = not
    res = visitChildren(ctx)
    current = previous
    log(")", -1)
    return res
  }


  override fun visitOr_(ctx: QueryStringParser.Or_Context?): QueryPart? {
    log("Or_ (" + ctx!!.text, 1)
    val res: QueryPart?
    val previous = current
    val or = StringPart("OR", " OR", this, ctx, current)
    current!!.children.add(or)
    current = or
    res = visitChildren(ctx)
    current = previous
    log(")", -1)
    return res
  }


  override fun visitAnd_(ctx: QueryStringParser.And_Context?): QueryPart? {
    log("And_ (" + ctx!!.text, 1)
    val res: QueryPart?
    val previous = current
    val and = StringPart("AND", " AND", this, ctx, current)
    current!!.children.add(and)
    current = and
    res = visitChildren(ctx)
    current = previous
    log(")", -1)
    return res
  }

  override fun visitValue(ctx: QueryStringParser.ValueContext?): QueryPart? {
    log("Value (" + ctx!!.text, 1)
    val res: QueryPart?
    val previous = current

    // Stores the full value text; a nested truncated term may later overwrite this data with its
    // hyphen-collapsed form.
    val str = StringPart("VALUE", ctx.text, this, ctx, current)
    current!!.children.add(str)
    current = str
    res = visitChildren(ctx)
    current = previous
    log(")", -1)
    return res
  }

  override fun visitExtId(ctx: QueryStringParser.ExtIdContext?): QueryPart? {
    log("ExtId (" + ctx!!.text, 1)
    val res: QueryPart?
    val previous = current
    val strpart = StringPart("EXTID", "", this, ctx, current)
    current!!.children.add(strpart)
    current = strpart
    res = visitChildren(ctx)
    current = previous
    log(")", -1)
    return res
  }

  override fun visitDoi(ctx: QueryStringParser.DoiContext?): QueryPart? {
    log("Doi (" + ctx!!.text, 1)
    val res: QueryPart?
    val previous = current
    val strpart = StringPart("DOI", "", this, ctx, current)
    // Records the raw DOI text and its kind; buildString then returns that text alone and
    // buildStruct returns one "ext" component.
    extId = ctx.text
    extType = "DOI"
    current!!.children.add(strpart)
    current = strpart
    res = visitChildren(ctx)
    current = previous
    log(")", -1)
    return res
  }

  override fun visitPatentId(ctx: QueryStringParser.PatentIdContext?): QueryPart? {
    log("PatentId (" + ctx!!.text, 1)
    val res: QueryPart?
    val previous = current
    val strpart = StringPart("PATENTID", "", this, ctx, current)
    // The patent text goes into patentId, but extType is shared with the other identifier visits,
    // so whichever of these visits runs last sets the hint.
    patentId = ctx.text
    extType = "PATENT"
    current!!.children.add(strpart)
    current = strpart
    res = visitChildren(ctx)
    current = previous
    log(")", -1)
    return res
  }

  override fun visitPmcid(ctx: QueryStringParser.PmcidContext?): QueryPart? {
    log("Pmcid (" + ctx!!.text, 1)
    val res: QueryPart?
    val previous = current
    val strpart = StringPart("PMCID", "", this, ctx, current)
    extId = ctx.text
    extType = "PMCID"
    current!!.children.add(strpart)
    current = strpart
    res = visitChildren(ctx)
    current = previous
    log(")", -1)
    return res
  }

  override fun visitArxiv(ctx: QueryStringParser.ArxivContext?): QueryPart? {
    log("Arxiv (" + ctx!!.text, 1)
    val res: QueryPart?
    val previous = current
    val strpart = StringPart("ARXIV", "", this, ctx, current)
    extId = ctx.text
    extType = "ARXIV"
    current!!.children.add(strpart)
    current = strpart
    res = visitChildren(ctx)
    current = previous
    log(")", -1)
    return res
  }

  /**
   * Rewrites the data of the parent node, not the new GREEK node, so the parent renders both
   * forms. For example, "alpha" becomes "(α OR alpha)" and "β" becomes "(beta OR β)". Text found
   * in neither map leaves the parent data unchanged, but it is still stored in the parent's greek
   * field.
   */
  override fun visitGreek(ctx: QueryStringParser.GreekContext?): QueryPart? {
    log("Greek (" + ctx!!.text, 1)
    val res: QueryPart?
    val previous = current

    //We need to rewrite greek letters
    val currpart: StringPart? = current as StringPart?
    val data = ctx.text

    //Check for spelled-out letter names, then for greek letters
    if (GREEK_LETTERS1.containsKey(data)) {
      currpart!!.data = "(" + GREEK_LETTERS1.get(data) + " OR " + data + ")"
    } else if (GREEK_LETTERS2.containsKey(data)) {
      currpart!!.data = "(" + GREEK_LETTERS2.get(data) + " OR " + data + ")"
    }
    currpart!!.greek = data

    val greek = StringPart("GREEK", "", this, ctx, current)
    current!!.children.add(greek)
    current = greek
    res = visitChildren(ctx)
    current = previous
    log(")", -1)
    return res
  }

  override fun visitDate(ctx: QueryStringParser.DateContext?): QueryPart? {
    log("Date (" + ctx!!.text, 1)
    val res: QueryPart?
    val previous = current
    val date = StringPart("DATE", "", this, ctx, current)
    current!!.children.add(date)
    current = date
    res = visitChildren(ctx)
    current = previous
    log(")", -1)
    return res
  }


  /**
   * Flattens the nested vectors built by the tree into result. QueryComponents and Strings are
   * appended as they are, and any other element is dropped. A one-element vector is spliced into
   * the same level, while a longer one is compacted into a new nested vector. Example: [[c1], [c2,
   * [s]]] becomes [c1, [c2, s]].
   */
  fun compact(res: Vector<Any?>, data: Vector<Any?>) {
    if (data.size == 0) {
      return
    }
    for (x in data.indices) {
      val top: Any? = data.get(x)
      if (top is QueryComponent) {
        res.add(top)
      } else if (top is Vector<*>) {
        val `val` = (top as Vector<Any?>?)!!
        if (`val`.size == 1) {
          compact(res, `val`)
        } else {
          val newres = Vector<Any?>()
          compact(newres, `val`)
          res.add(newres)
        }
      } else if (top is String) {
        res.add(top)
      }
    }


    // Merge a FIELD component followed by its VALUE component
    if (res.size == 2 && res.get(0) is QueryComponent && res.get(1) is QueryComponent) {
      val comp1 = res.get(0) as QueryComponent?
      val comp2 = res.get(1) as QueryComponent?
      if (comp1!!.type == "FIELD" && comp2!!.type == "VALUE") {
        comp1.merge(comp2)
        res.set(0, comp1)
        res.removeAt(1)
      }
    }
  }

  /**
   * Returns a single level-0 "ext" component when an identifier was seen; otherwise the root fills
   * a raw nested vector, which compact then flattens.
   */
  fun buildStruct(): Vector<Any?> {
    val result = Vector<Any?>()

    //Did an external ID happened?
    if (extId.length > 0) {
      // The hint is the last extType recorded, and the value is the identifier's raw text.
      val qc = QueryComponent()
      qc.level = 0
      qc.type = "ext"
      qc.hint = extType
      qc.value = extId
      result.add(qc)
      return result
    }

    //Did an patentID happened?
    if (patentId.length > 0) {
      val qc = QueryComponent()
      qc.level = 0
      qc.type = "ext"
      qc.hint = extType
      qc.value = patentId
      result.add(qc)
      return result
    }

    val precomp = Vector<Any?>()
    val buffer = StringBuilder("")
    if (root != null) {
      // The buffer is passed along to the tree's buildStruct, but only precomp is used afterwards.
      root!!.buildStruct(precomp, buffer)
    }
    compact(result, precomp)
    return result
  }

  /**
   * Renders the visited tree as a query string; an identifier query returns its raw text
   * unchanged, with no trimming or EOF removal.
   */
  @Throws(rcQuery.QueryError::class)
  fun buildString(appendDefOper: Boolean, replaceGreek: Boolean): String {
    this.appendDefOper = appendDefOper

    //Did an external ID happened?
    if (extId.length > 0) {
      return extId
    }

    //Did an patentID happened?
    if (patentId.length > 0) {
      return patentId
    }
    val buffer = StringBuilder("")
    if (root != null) {
      root!!.buildString(buffer, appendDefOper, replaceGreek)
    }

    //Remove the EOF string
    var result = buffer.toString()
    // Drops a trailing "<EOF>" and any whitespace before it, which the end-of-input token adds to
    // the rendered text: "a AND b <EOF>" becomes "a AND b".
    result = result.replace("\\s*<EOF>$".toRegex(), "")

    //String trim
    result = result.trim { it <= ' ' }
    return result
  }
}
