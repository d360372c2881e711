/*
 * Parses an expression string into a tree of Exp_Obj nodes and evaluates the expression through
 * that tree. Initialize first scans the raw text for unbalanced parentheses and unterminated
 * quotes. Build_Expression then pulls tokens from an Exp_Token_Manager, turns each into a node and
 * passes it to Build, which orders operators by priority using OpStack and ExpStack. PushTree
 * attaches operands to their operators. Function arguments are compiled as separate nested
 * GTV_Expression objects that share this object's variable table. The build is lazy: Validate,
 * GetDataType and every value getter call InitializeExpression first, and errors are recorded in
 * ErrorCode, ErrorMessage and the inherited StartPos/StopPos instead of being thrown.
 */
package gti.software.ExpEngine;

import java.util.List;
import java.util.Stack;

/**
 * These are expressions. Many expressions converted to objects form the branches
 * of a tree. This entire tree will be enclosed by an expression object.
 */
public class GTV_Expression extends Exp_Obj {

    // The Root of the tree built from the original expression.
    public Exp_Obj Exp = null;
    // The expression being built into an expression tree
    public String OriginalExpressionStr = "";
    // The variable definitions
    public Exp_Variable_Table VarTable = new Exp_Variable_Table();
    // This indicates if variables that are not defined in the VarTable cause an error.
    public boolean VariablesMustBeDefined = true;
    // Indicates if the expression tree has been built without errors.
    public boolean Initialized = false;
    // Stack of operators, parentheses and start markers used to build the expression tree and determine precedence.
    public Stack<Exp_Obj> OpStack = null;
    // Stack of expressions that are building the leaves of the expression tree
    public Stack<Exp_Obj> ExpStack = null;
    // Error Information
    public Exp_Obj.Exp_Error_Code ErrorCode = Exp_Obj.Exp_Error_Code.ERROR_CODE_VALID;
    /**
     * Many structural failures in Build and PushTree set only ERROR_CODE_INVALID and leave this
     * message empty, so ErrorCode is the field to test. The position of a failure is kept in the
     * inherited StartPos and StopPos.
     */
    public String ErrorMessage = "";

    /**
     * Primary Constructor
     *
     * @param expressionStr - Expression to build into a Tree. Example
     * [2+2]/39*5+89-x
     * @param vt - variable table containing the variable definitions
     * @param start - start position of the expression
     * @param stop - stop position of the expression
     */
    public GTV_Expression(String expressionStr, Exp_Variable_Table vt, int start, int stop) {
        // The start and stop values are only initial positions. Initialize and Build_Expression
        // overwrite them with the location of whatever fails, and Validate reports them.
        OriginalExpressionStr = expressionStr;
        // The given table replaces the one created by the field initializer; passing null
        // gives this expression a new empty table.
        VarTable = (vt != null) ? vt : new Exp_Variable_Table();
        StartPos = start;
        StopPos = stop;
    }

    /**
     * Default Constructor
     */
    public GTV_Expression() {
        // Until a caller assigns OriginalExpressionStr, InitializeExpression fails with
        // "Expression String was not specified."
        this("", null);
    }

    /**
     * Constructor
     *
     * @param expressionStr - Expression to build into a Tree. Example
     * [2+2]/39*5+89-x
     */
    public GTV_Expression(String expressionStr) {
        this(expressionStr, null);
    }

    /**
     * Constructor
     *
     * @param expressionStr - Expression to build into a Tree. Example
     * [2+2]/39*5+89-x
     * @param vt - variable table containing the variable definitions
     */
    public GTV_Expression(String expressionStr, Exp_Variable_Table vt) {
        // A nested expression built with this constructor starts with zero positions.
        this(expressionStr, vt, 0, 0);
    }

    /**
     * This method builds the tree from the expression string.
     *
     * @return true if the tree was built without errors
     */
    public boolean InitializeExpression() {
        // After one successful build the tree is reused. Assigning a new OriginalExpressionStr
        // later has no effect unless Initialized is also cleared.
        if (Initialized) {
            return true;
        }
        if ("".equals(OriginalExpressionStr)) {
            ErrorCode = Exp_Obj.Exp_Error_Code.ERROR_CODE_INVALID;
            ErrorMessage = "Expression String was not specified.";
            return false;
        }

        boolean ok = Initialize();

        // A failed build leaves Initialized false. Every later getter or Validate call therefore
        // runs the whole parse again.
        Initialized = ok;

        if (!ok) {
            // Drops any partly built root so that Compose returns an empty string after a failure.
            Exp = null;
        }

        return ok;
    }

    /**
     * Builds the expression tree if needed and reports any error together with its position.
     *
     * @return the validation result
     */
    @Override
    public Exp_Validate_Return_Obj Validate() {
        Exp_Validate_Return_Obj ret = new Exp_Validate_Return_Obj();

        // On success the message and positions keep the defaults of Exp_Validate_Return_Obj.
        if (InitializeExpression()) {
            ret.errorFlag = Exp_Obj.Exp_Error_Code.ERROR_CODE_VALID;
        } else {
            ret.errorFlag = ErrorCode;
            ret.errorFlagMsg = ErrorMessage;
            // These positions are the ones Initialize, Build_Expression, PushTree or
            // AddParameterList set when the error was found.
            ret.start = StartPos;
            ret.stop = StopPos;
        }

        return ret;
    }

    /**
     * Executes the expression and returns an integer, or 0 if the expression cannot be built.
     *
     * @return An integer result
     */
    @Override
    public int GetIntValue() {
        int ret = 0;

        // Building the tree is attempted first. When it fails the result is 0, which cannot be
        // told apart from a real value of 0, so callers should use Validate to learn the cause.
        if (InitializeExpression() && Initialized) {
            ret = Exp.GetIntValue();
        }

        return ret;
    }

    /**
     * Executes the expression and returns a double, or 0.0 if the expression cannot be built.
     *
     * @return A double result
     */
    @Override
    public double GetDoubleValue() {
        double ret = 0.0;

        if (InitializeExpression() && Initialized) {
            ret = Exp.GetDoubleValue();
        }

        return ret;
    }

    /**
     * Executes the expression and returns a string, or an empty string if the expression cannot be built.
     *
     * @return A string result
     */
    @Override
    public String GetStringValue() {
        String ret = "";

        if (InitializeExpression() && Initialized) {
            ret = Exp.GetStringValue();
        }

        return ret;
    }

    @Override
    public Exp_Obj.Exp_Data_Type GetDataType() {
        // TYPE_ERROR is returned both when the build fails and when the root reports it. PushTree
        // rejects any operand of this type.
        Exp_Obj.Exp_Data_Type typ = Exp_Obj.Exp_Data_Type.TYPE_ERROR;

        if (InitializeExpression() && Initialized) {
            typ = Exp.GetDataType();
        }

        return typ;
    }

    public Exp_Obj.Exp_Obj_Type GetObjectType() {
        return Exp_Obj.Exp_Obj_Type.EXPRESSION_TYPE;
    }

    /**
     * This method builds the tree. The Exp variable will get set to the root of the tree. Most
     * other methods execute this (or have previously executed this) method.
     *
     * @return Boolean indicating success or failure. If false, the error code and message will have
     * been set.
     */
    public boolean Initialize() {
        // Clears the root first so that a failed rebuild does not leave an old tree in place.
        Exp = null;
        // Holds the index of each '(' not yet closed, so a leftover one can be reported by
        // position. An early return on a stray ')' keeps parCnt equal to s.size().
        Stack<Integer> s = new Stack<Integer>();
        String str = OriginalExpressionStr;
        int len = str.length();
        int parCnt = 0;

        // look for unmatched parentheses or unmatched quotes
        for (int i = 0; i < len; ++i) {
            char c = str.charAt(i);
            if (c == '(') {
                ++parCnt;
                s.push(i);
            } else if (c == ')') {
                --parCnt;
                // A ')' with no open partner fails at once. For ")(" this gives StartPos 0 and
                // StopPos 1.
                if (s.empty()) {
                    ErrorCode = Exp_Obj.Exp_Error_Code.ERROR_CODE_MISMATCH_PAREN;
                    ErrorMessage = "Parentheses do not match.";
                    StartPos = i;
                    StopPos = StartPos + 1;
                    return false;
                }
                s.pop();
            } else if (c == '\'' || c == '\"') {
                char start = c;
                int ii;
                for (ii = i + 1; ii < len; ++ii) {
                    if (str.charAt(ii) == start) {
                        // Build_Expression resets this position later, so it matters only while
                        // the scan is running.
                        StopPos = ii;
                        break;
                    }
                }
                // If the inner loop ran off the end, the quote was never closed. For "'abc"
                // (length 4) this gives StartPos 0 and StopPos 3.
                if (ii == len) {
                    ErrorCode = Exp_Obj.Exp_Error_Code.ERROR_CODE_MISSING_QUOTE;
                    ErrorMessage = "Missing Quote.";
                    StartPos = i;
                    StopPos = len - 1;
                    return false;
                }
                // Moves i onto the closing quote. The loop's ++i then continues just after it.
                i = ii;
            }
        }

        // Because parCnt matches the size of s, the pop below cannot fail. For "((1)" the
        // remaining index is 0, so StartPos and StopPos are both 0.
        if (parCnt != 0) {
            ErrorCode = Exp_Obj.Exp_Error_Code.ERROR_CODE_MISMATCH_PAREN;
            ErrorMessage = "Parentheses do not match.";
            StartPos = s.pop();
            StopPos = StartPos;
            return false;
        }

        // Once the tokens form a tree, the root checks itself. Its error code, message and
        // positions replace this object's, and only a VALID result counts as success.
        if (Build_Expression(str)) {
            Exp_Validate_Return_Obj r = Exp.Validate();
            ErrorCode = r.errorFlag;
            ErrorMessage = r.errorFlagMsg;
            StartPos = r.start;
            StopPos = r.stop;
            return (ErrorCode == Exp_Obj.Exp_Error_Code.ERROR_CODE_VALID);
        }
        return false;
    }

    /**
     * Helper for the Build method. For an operator, pops its operands from the ExpStack and
     * attaches them to it; the given object is then pushed onto the ExpStack. The completed tree
     * will exist on the ExpStack.
     */
    boolean PushTree(Exp_Obj val) {
        // Operands and expression nodes are pushed unchanged. An operator first takes its operands
        // from ExpStack, then is pushed as the root of the new subtree.
        Exp_Obj.Exp_Obj_Type typ = val.GetType();
        Exp_Obj Right = null;
        Exp_Obj Left = null;
        Exp_Unary_Obj Uright;
        if (typ == Exp_Obj.Exp_Obj_Type.BINARY_OPERATOR_TYPE) {
            // Too few operands, as in "1+", fails here with ERROR_CODE_INVALID and an empty
            // message.
            if (ExpStack.empty()) {
                ErrorCode = Exp_Obj.Exp_Error_Code.ERROR_CODE_INVALID;
                ErrorMessage = "";
                return false;
            }
            Right = ExpStack.peek();
            // An operand whose data type is TYPE_ERROR is rejected before it is attached, and its
            // own positions are reported. The peek leaves it on the stack, which does not matter
            // because the build stops once ErrorCode is set.
            if (Right.GetDataType() == Exp_Obj.Exp_Data_Type.TYPE_ERROR) {
                StartPos = Right.GetStart();
                StopPos = Right.GetStop();
                ErrorCode = Exp_Obj.Exp_Error_Code.ERROR_CODE_TYPE_MISMATCH;
                ErrorMessage = "Binary Operator Types are Incompatible.";
                return false;
            }
            Exp_Binary_Obj b = (Exp_Binary_Obj) val;
            // The right operand is popped first because the stack is last-in-first-out. For "1-2",
            // ExpStack holds [1,2], so right is 2 and left is 1, giving 1-2.
            b.SetRight(ExpStack.pop());
            if (ExpStack.empty()) {
                ErrorCode = Exp_Obj.Exp_Error_Code.ERROR_CODE_INVALID;
                ErrorMessage = "";
                return false;
            }
            Left = ExpStack.peek();
            if (Left.GetDataType() == Exp_Obj.Exp_Data_Type.TYPE_ERROR) {
                StartPos = Left.GetStart();
                StopPos = Left.GetStop();
                ErrorCode = Exp_Obj.Exp_Error_Code.ERROR_CODE_TYPE_MISMATCH;
                ErrorMessage = "Binary Operator Types are Incompatible.";
                return false;
            }
            b.SetLeft(ExpStack.pop());
        } else if (typ == Exp_Obj.Exp_Obj_Type.UNARY_OPERATOR_TYPE) {
            if (ExpStack.empty()) {
                ErrorCode = Exp_Obj.Exp_Error_Code.ERROR_CODE_INVALID;
                ErrorMessage = "";
                return false;
            }
            Right = ExpStack.peek();
            if (Right.GetDataType() == Exp_Obj.Exp_Data_Type.TYPE_ERROR) {
                StartPos = Right.GetStart();
                StopPos = Right.GetStop();
                ErrorCode = Exp_Obj.Exp_Error_Code.ERROR_CODE_TYPE_MISMATCH;
                ErrorMessage = "Unary Operator Types are Incompatible.";
                return false;
            }
            Uright = (Exp_Unary_Obj) val;
            // A unary operator takes exactly one operand from ExpStack as its child.
            Uright.SetObj(ExpStack.pop());
        }
        ExpStack.push(val);
        return true;
    }

    /**
     * This method performs the the actual building of the tree using an operator and expression
     * stack.
     */
    protected boolean Build(Exp_Obj val) {
        // Operands go straight onto ExpStack. Operators wait on OpStack until a later operator,
        // parenthesis or stop marker forces them into the tree.
        Exp_Obj w = null;
        Exp_Obj.Exp_Obj_Type typ = val.GetType();

        if (typ == Exp_Obj.Exp_Obj_Type.OPERAND_TYPE) {
            PushTree(val);
        } else if (typ == Exp_Obj.Exp_Obj_Type.EXPRESSION_TYPE) {
            PushTree(val);
        } else if (typ == Exp_Obj.Exp_Obj_Type.BINARY_OPERATOR_TYPE
                || typ == Exp_Obj.Exp_Obj_Type.UNARY_OPERATOR_TYPE
                || typ == Exp_Obj.Exp_Obj_Type.OPEN_PAREN_TYPE) {
            // An empty OpStack sets ERROR_CODE_INVALID. Build_Expression's loop tests ErrorCode
            // and stops.
            if (OpStack.empty()) {
                ErrorCode = Exp_Obj.Exp_Error_Code.ERROR_CODE_INVALID;
                ErrorMessage = "";
            } else {
                // The top of OpStack is compared with the incoming operator. An open parenthesis
                // there is ranked by CLOSE_PAREN_PRIORITY rather than its own priority, and a
                // close parenthesis by LOWEST.
                w = OpStack.pop();
                int opPri = 0;
                Exp_Obj.Exp_Obj_Type wOpTyp = w.GetType();
                Exp_Obj.Exp_Obj_Type valTyp;
                if (wOpTyp == Exp_Obj.Exp_Obj_Type.OPEN_PAREN_TYPE) {
                    opPri = Exp_Obj.Exp_Priorities.CLOSE_PAREN_PRIORITY.value;
                } else if (wOpTyp == Exp_Obj.Exp_Obj_Type.CLOSE_PAREN_TYPE) {
                    opPri = Exp_Obj.Exp_Priorities.LOWEST.value;
                } else {
                    opPri = w.GetPriority().value;
                }
                int valPri = val.GetPriority().value;

                // Each stacked operator whose priority is at least the incoming one is reduced
                // first, so with equal priorities the earlier operator binds first. For "8-3-2",
                // the second '-' causes 8-3 to be built before it is pushed, giving (8-3)-2 = 3.
                while (opPri >= valPri) {
                    if (!PushTree(w)) {
                        return false;
                    }
                    if (OpStack.empty()) {
                        ErrorCode = Exp_Obj.Exp_Error_Code.ERROR_CODE_INVALID;
                        ErrorMessage = "";
                        return false;
                    }
                    w = OpStack.pop();
                    valTyp = w.GetType();
                    if (valTyp == Exp_Obj.Exp_Obj_Type.OPEN_PAREN_TYPE) {
                        opPri = Exp_Obj.Exp_Priorities.CLOSE_PAREN_PRIORITY.value;
                    } else if (valTyp == Exp_Obj.Exp_Obj_Type.CLOSE_PAREN_TYPE) {
                        opPri = Exp_Obj.Exp_Priorities.LOWEST.value;
                    } else {
                        opPri = w.GetPriority().value;
                    }
                }
                // The last popped entry failed the comparison, so it goes back under the new
                // operator. An incoming '(' passes through this same path.
                OpStack.push(w);
                OpStack.push(val);
            }
        } else if (typ == Exp_Obj.Exp_Obj_Type.CLOSE_PAREN_TYPE) {
            // A close parenthesis reduces every operator back to the nearest '('. Both parentheses
            // are then dropped and neither becomes a tree node.
            if (OpStack.empty()) {
                ErrorCode = Exp_Obj.Exp_Error_Code.ERROR_CODE_INVALID;
                ErrorMessage = "";
                return false;
            }
            w = OpStack.pop();
            while (w.GetType() != Exp_Obj.Exp_Obj_Type.OPEN_PAREN_TYPE) {
                if (!PushTree(w)) {
                    return false;
                }
                if (OpStack.empty()) {
                    ErrorCode = Exp_Obj.Exp_Error_Code.ERROR_CODE_INVALID;
                    ErrorMessage = "";
                    return false;
                }
                w = OpStack.pop();
            }
        } else if (typ == Exp_Obj.Exp_Obj_Type.STOP_TYPE) {
            // The stop marker reduces everything down to the start marker. Exactly one finished
            // tree must then remain on ExpStack.
            if (OpStack.empty()) {
                ErrorCode = Exp_Obj.Exp_Error_Code.ERROR_CODE_INVALID;
                ErrorMessage = "";
                return false;
            }
            w = OpStack.pop();
            while (w.GetType() != Exp_Obj.Exp_Obj_Type.START_TYPE) {
                if (!PushTree(w)) {
                    return false;
                }
                if (OpStack.empty()) {
                    ErrorCode = Exp_Obj.Exp_Error_Code.ERROR_CODE_INVALID;
                    ErrorMessage = "";
                    return false;
                }
                w = OpStack.pop();
            }
            if (ExpStack.empty()) {
                ErrorCode = Exp_Obj.Exp_Error_Code.ERROR_CODE_INVALID;
                ErrorMessage = "";
                return false;
            }
            // Exp is set even if the checks below fail. InitializeExpression clears it again on
            // failure.
            Exp = ExpStack.pop();
            if (!ExpStack.empty()) {
                ErrorCode = Exp_Obj.Exp_Error_Code.ERROR_CODE_INVALID;
                ErrorMessage = "";
                return false;
            }
            // Any entry left below the start marker just reached fails here, for example a second
            // marker from an extra START token.
            if (!OpStack.empty()) {
                ErrorCode = Exp_Obj.Exp_Error_Code.ERROR_CODE_INVALID;
                ErrorMessage = "";
                return false;
            }
        } else if (typ == Exp_Obj.Exp_Obj_Type.START_TYPE) {
            // The start marker acts only as the floor that the stop marker reduces down to.
            OpStack.push(val);
        } else {
            ErrorCode = Exp_Obj.Exp_Error_Code.ERROR_CODE_INVALID;
            ErrorMessage = "";
            return false;
        }

        return true;
    }

    /**
     * Reads the raw argument tokens of a function from the same token manager and checks their
     * count. Each argument is compiled as its own GTV_Expression. For SUBSTR, which allows 2 to 3
     * arguments, four arguments give ERROR_CODE_TOO_MANY_PARAMETERS.
     */
    boolean AddParameterList(Exp_Token_Manager eset, Exp_N_Parameter_Function_Obj f, int MinParms, int MaxParms) {
        List<Exp_Token> lst = eset.GetParameterList();

        // A null list means the token manager could not split the arguments. Its error code is
        // copied, and the message names the function.
        if (lst == null) {
            ErrorCode = eset.ErrorCode;
            ErrorMessage = String.format("%s Function - unable to process parameters.", f.GetName());
            return false;
        }
        int len = lst.size();
        if (len < MinParms) {
            ErrorCode = Exp_Obj.Exp_Error_Code.ERROR_CODE_TOO_FEW_PARAMETERS;
            ErrorMessage = String.format("%s Function has too few parameters.", f.GetName());
            return false;
        }
        if (len > MaxParms) {
            ErrorCode = Exp_Obj.Exp_Error_Code.ERROR_CODE_TOO_MANY_PARAMETERS;
            ErrorMessage = String.format("%s Function has too many parameters.", f.GetName());
            return false;
        }
        for (Exp_Token t : lst) {
            // Each argument shares this VarTable by reference and inherits VariablesMustBeDefined,
            // so it follows the same rules for undefined variables as the outer expression.
            GTV_Expression ex = new GTV_Expression(t.TokenBuffer, VarTable, t.StartPos, t.StopPos);
            ex.VariablesMustBeDefined = VariablesMustBeDefined;
            // Validate builds the argument's tree at once, so a bad argument makes the whole outer
            // build fail. The argument's error and positions are copied up.
            Exp_Validate_Return_Obj ddd = ex.Validate();

            if (ddd.errorFlag != Exp_Error_Code.ERROR_CODE_VALID) {
                ErrorCode = ddd.errorFlag;
                ErrorMessage = ddd.errorFlagMsg;
                StartPos = ddd.start;
                StopPos = ddd.stop;
                return false;
            }
            // Arguments are attached in the order the token manager returned them.
            f.AddExpression(ex);
        }
        return true;
    }

    /**
     * This method is responsible for parsing the expression into seperate tokens. Then the Build
     * method will be eventually called to build a sub-tree. Eventually the completed tree will
     * exist. It is pointed to by the variable "Exp".
     */
    boolean Build_Expression(String strbuf) {
        // Resets the error state and creates new stacks, so a rebuild does not inherit anything
        // from an earlier attempt.
        StartPos = 0;
        StopPos = 0;
        ErrorCode = Exp_Obj.Exp_Error_Code.ERROR_CODE_VALID;
        ErrorMessage = "";
        Exp_Obj expObj;
        OpStack = new Stack<Exp_Obj>();
        ExpStack = new Stack<Exp_Obj>();
        // The first token is seeded as START only so that the loop condition passes the first
        // time. Real tokens all come from eset.
        Exp_Token tok = new Exp_Token(Exp_Obj.Exp_Token_Type.START, "", 0, 0);
        Exp_Token_Manager eset = new Exp_Token_Manager(strbuf);
        // This start marker is pushed before any token, giving the stop marker a floor to reduce
        // down to.
        Build(new Exp_Start_Obj());

        // The loop ends after a STOP token has been handled, or as soon as ErrorCode is set by
        // Build, PushTree, AddParameterList or a token branch.
        while (tok.TokenType != Exp_Obj.Exp_Token_Type.STOP && ErrorCode == Exp_Obj.Exp_Error_Code.ERROR_CODE_VALID) {
            expObj = null;
            tok = eset.GetToken();
            // A tokenizer error ends the loop at once. Its code is copied from the token manager.
            if (eset.ErrorCode != Exp_Obj.Exp_Error_Code.ERROR_CODE_VALID) {
                ErrorCode = eset.ErrorCode;
                break;
            }
            // On failure these positions point at the last token read, unless a later step set its
            // own.
            StartPos = tok.StartPos;
            StopPos = tok.StopPos;
            if (tok.TokenType == Exp_Obj.Exp_Token_Type.START) {
                expObj = new Exp_Start_Obj(tok.StartPos, tok.StopPos);
                Build(expObj);
                expObj = null;
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.STOP) {
                // Handling STOP performs the final reduction and sets Exp.
                Build(new Exp_Stop_Obj(tok.StartPos, tok.StopPos));
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.LITERAL_INT) {
                Build(new Exp_Literal_Int_Obj(tok.GetIntValue(), tok.StartPos, tok.StopPos));
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.LITERAL_DOUBLE) {
                Build(new Exp_Literal_Double_Obj(tok.GetDoubleValue(), tok.StartPos, tok.StopPos));
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.LITERAL_STRING) {
                Build(new Exp_Literal_String_Obj(tok.GetStringValue(), tok.StartPos, tok.StopPos));
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.BIN_ADD) {
                Build(new Exp_Binary_Add_Obj(tok.StartPos, tok.StopPos));
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.BIN_SUB) {
                Build(new Exp_Binary_Sub_Obj(tok.StartPos, tok.StopPos));
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.MUL) {
                Build(new Exp_Mul_Obj(tok.StartPos, tok.StopPos));
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.DIV) {
                Build(new Exp_Div_Obj(tok.StartPos, tok.StopPos));
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.UNARY_ADD) {
                // unary plus has no effect
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.UNARY_SUB) {
                // Unary minus becomes a node that PushTree later attaches to a single operand.
                Build(new Exp_Unary_Minus(tok.StartPos, tok.StopPos));
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.OPEN_PAREN) {
                Build(new Exp_Open_Paren_Obj(tok.StartPos, tok.StopPos));
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.CLOSE_PAREN) {
                Build(new Exp_Close_Paren_Obj(tok.StartPos, tok.StopPos));
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.RELATIONAL_AND) {
                Build(new Exp_And_Obj(tok.StartPos, tok.StopPos));
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.RELATIONAL_OR) {
                Build(new Exp_Or_Obj(tok.StartPos, tok.StopPos));
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.LESS) {
                Build(new Exp_Less_Obj(tok.StartPos, tok.StopPos));
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.LESS_EQUAL) {
                Build(new Exp_Less_Equal_Obj(tok.StartPos, tok.StopPos));
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.GREATER) {
                Build(new Exp_Greater_Obj(tok.StartPos, tok.StopPos));
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.GREATER_EQUAL) {
                Build(new Exp_Greater_Equal_Obj(tok.StartPos, tok.StopPos));
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.EQUAL) {
                Build(new Exp_Equal_Obj(tok.StartPos, tok.StopPos));
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.NOT_EQUAL) {
                Build(new Exp_Not_Equal_Obj(tok.StartPos, tok.StopPos));
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.INT_CAST) {
                // AddParameterList reads the argument list from the same eset. Its return value is
                // ignored, so the node is built only if ErrorCode is still VALID, which requires
                // exactly one argument that compiled.
                Exp_Int_Cast_Obj fff = new Exp_Int_Cast_Obj(tok.StartPos, tok.StopPos);
                AddParameterList(eset, fff, 1, 1);
                if (ErrorCode == Exp_Obj.Exp_Error_Code.ERROR_CODE_VALID) {
                    Build(fff);
                }
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.DOUBLE_CAST) {
                Exp_Double_Cast_Obj fff = new Exp_Double_Cast_Obj(tok.StartPos, tok.StopPos);
                AddParameterList(eset, fff, 1, 1);
                if (ErrorCode == Exp_Obj.Exp_Error_Code.ERROR_CODE_VALID) {
                    Build(fff);
                }
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.STRING_CAST) {
                Exp_String_Cast_Obj fff = new Exp_String_Cast_Obj(tok.StartPos, tok.StopPos);
                AddParameterList(eset, fff, 1, 1);
                if (ErrorCode == Exp_Obj.Exp_Error_Code.ERROR_CODE_VALID) {
                    Build(fff);
                }
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.COMMENT) {
                // comments are skipped
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.LEFT_STRING_FUNCTION) {
                Exp_Left_String_Obj fff = new Exp_Left_String_Obj(tok.StartPos, tok.StopPos);
                // Requires exactly two arguments.
                AddParameterList(eset, fff, 2, 2);
                if (ErrorCode == Exp_Obj.Exp_Error_Code.ERROR_CODE_VALID) {
                    Build(fff);
                }
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.RIGHT_STRING_FUNCTION) {
                Exp_Right_String_Obj fff = new Exp_Right_String_Obj(tok.StartPos, tok.StopPos);
                AddParameterList(eset, fff, 2, 2);
                if (ErrorCode == Exp_Obj.Exp_Error_Code.ERROR_CODE_VALID) {
                    Build(fff);
                }
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.SUBSTR_FUNCTION) {
                Exp_Substr_Obj fff = new Exp_Substr_Obj(tok.StartPos, tok.StopPos);
                // Accepts two or three arguments. LPAD, RPAD, REPLACE, INSTR and FORMAT below use
                // the same range.
                AddParameterList(eset, fff, 2, 3);
                if (ErrorCode == Exp_Obj.Exp_Error_Code.ERROR_CODE_VALID) {
                    Build(fff);
                }
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.STRING_LENGTH_FUNCTION) {
                Exp_String_Length_Obj fff = new Exp_String_Length_Obj(tok.StartPos, tok.StopPos);
                AddParameterList(eset, fff, 1, 1);
                if (ErrorCode == Exp_Obj.Exp_Error_Code.ERROR_CODE_VALID) {
                    Build(fff);
                }
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.TRIM_STRING_FUNCTION) {
                Exp_Trim_String_Obj fff = new Exp_Trim_String_Obj(tok.StartPos, tok.StopPos);
                AddParameterList(eset, fff, 1, 1);
                if (ErrorCode == Exp_Obj.Exp_Error_Code.ERROR_CODE_VALID) {
                    Build(fff);
                }
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.LTRIM_STRING_FUNCTION) {
                Exp_LTrim_String_Obj fff = new Exp_LTrim_String_Obj(tok.StartPos, tok.StopPos);
                AddParameterList(eset, fff, 1, 1);
                if (ErrorCode == Exp_Obj.Exp_Error_Code.ERROR_CODE_VALID) {
                    Build(fff);
                }
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.RTRIM_STRING_FUNCTION) {
                Exp_RTrim_String_Obj fff = new Exp_RTrim_String_Obj(tok.StartPos, tok.StopPos);
                AddParameterList(eset, fff, 1, 1);
                if (ErrorCode == Exp_Obj.Exp_Error_Code.ERROR_CODE_VALID) {
                    Build(fff);
                }
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.CONCAT_STRING_FUNCTION) {
                Exp_Concat_String_Obj fff = new Exp_Concat_String_Obj(tok.StartPos, tok.StopPos);
                // Accepts from two to ten arguments.
                AddParameterList(eset, fff, 2, 10);
                if (ErrorCode == Exp_Obj.Exp_Error_Code.ERROR_CODE_VALID) {
                    Build(fff);
                }
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.UPPER_FUNCTION) {
                Exp_Upper_Obj fff = new Exp_Upper_Obj(tok.StartPos, tok.StopPos);
                AddParameterList(eset, fff, 1, 1);
                if (ErrorCode == Exp_Obj.Exp_Error_Code.ERROR_CODE_VALID) {
                    Build(fff);
                }
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.LOWER_FUNCTION) {
                Exp_Lower_Obj fff = new Exp_Lower_Obj(tok.StartPos, tok.StopPos);
                AddParameterList(eset, fff, 1, 1);
                if (ErrorCode == Exp_Obj.Exp_Error_Code.ERROR_CODE_VALID) {
                    Build(fff);
                }
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.LPAD_FUNCTION) {
                Exp_LPad_String_Obj fff = new Exp_LPad_String_Obj(tok.StartPos, tok.StopPos);
                AddParameterList(eset, fff, 2, 3);
                if (ErrorCode == Exp_Obj.Exp_Error_Code.ERROR_CODE_VALID) {
                    Build(fff);
                }
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.RPAD_FUNCTION) {
                Exp_RPad_String_Obj fff = new Exp_RPad_String_Obj(tok.StartPos, tok.StopPos);
                AddParameterList(eset, fff, 2, 3);
                if (ErrorCode == Exp_Obj.Exp_Error_Code.ERROR_CODE_VALID) {
                    Build(fff);
                }
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.REPLACE_FUNCTION) {
                Exp_Replace_String_Obj fff = new Exp_Replace_String_Obj(tok.StartPos, tok.StopPos);
                AddParameterList(eset, fff, 2, 3);
                if (ErrorCode == Exp_Obj.Exp_Error_Code.ERROR_CODE_VALID) {
                    Build(fff);
                }
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.INSTR_FUNCTION) {
                Exp_Instr_String_Obj fff = new Exp_Instr_String_Obj(tok.StartPos, tok.StopPos);
                AddParameterList(eset, fff, 2, 3);
                if (ErrorCode == Exp_Obj.Exp_Error_Code.ERROR_CODE_VALID) {
                    Build(fff);
                }
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.FORMAT_FUNCTION) {
                Exp_Format_String_Obj fff = new Exp_Format_String_Obj(tok.StartPos, tok.StopPos);
                AddParameterList(eset, fff, 2, 3);
                if (ErrorCode == Exp_Obj.Exp_Error_Code.ERROR_CODE_VALID) {
                    Build(fff);
                }
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.IFFUNCT_FUNCTION) {
                Exp_IfFunct_Obj fff = new Exp_IfFunct_Obj(tok.StartPos, tok.StopPos);
                // Requires exactly three arguments.
                AddParameterList(eset, fff, 3, 3);
                if (ErrorCode == Exp_Obj.Exp_Error_Code.ERROR_CODE_VALID) {
                    Build(fff);
                }
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.CRLF_TOKEN) {
                // CRLF, TRUE and FALSE become nodes with no arguments of their own.
                Build(new Exp_CRLF_Obj(tok.StartPos, tok.StopPos));
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.TRUE_TOKEN) {
                Build(new Exp_True_Obj(tok.StartPos, tok.StopPos));
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.FALSE_TOKEN) {
                Build(new Exp_False_Obj(tok.StartPos, tok.StopPos));
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.NOT) {
                Build(new Exp_Not_Obj(tok.StartPos, tok.StopPos));
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.CHR_TOKEN) {
                Exp_Chr_Obj fff = new Exp_Chr_Obj(tok.StartPos, tok.StopPos);
                AddParameterList(eset, fff, 1, 1);
                if (ErrorCode == Exp_Obj.Exp_Error_Code.ERROR_CODE_VALID) {
                    Build(fff);
                }
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.PRETTY_TOKEN) {
                Exp_Pretty_String_Obj fff = new Exp_Pretty_String_Obj(tok.StartPos, tok.StopPos);
                // Accepts one or two arguments.
                AddParameterList(eset, fff, 1, 2);
                if (ErrorCode == Exp_Obj.Exp_Error_Code.ERROR_CODE_VALID) {
                    Build(fff);
                }
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.SQL_LIKE) {
                Build(new Exp_Like_Obj(tok.StartPos, tok.StopPos));
            } else if (tok.TokenType == Exp_Obj.Exp_Token_Type.VARIABLE
                    || tok.TokenType == Exp_Obj.Exp_Token_Type.VARIABLE_COMPLEX_NAME) {
                boolean complexName = false;
                if (tok.TokenType == Exp_Obj.Exp_Token_Type.VARIABLE_COMPLEX_NAME) {
                    complexName = true;
                }
                // The variable is looked up by the exact token text.
                Exp_Variable var = VarTable.GetVariable(tok.TokenBuffer);
                if (var == null) {
                    // Undefined variables are either an error, or become a new Exp_Variable built
                    // from the name, the complex-name flag and an empty string. That new variable
                    // is not added to VarTable.
                    if (VariablesMustBeDefined) {
                        ErrorCode = Exp_Obj.Exp_Error_Code.ERROR_CODE_VARIABLE_NOT_DEFINED;
                        ErrorMessage = String.format("Variable has not been defined:  %s", tok.TokenBuffer);
                    } else {
                        var = new Exp_Variable(tok.TokenBuffer, complexName, "");
                    }
                } else {
                    // A variable already in the table is marked as a complex name the first time
                    // it appears in that form. Because the table is shared, the mark persists.
                    if (complexName && !var.ComplexNameFlag) {
                        var.ComplexNameFlag = true;
                    }
                }
                // var is null only when a definition was required but missing. The error is
                // already set, so the loop stops.
                if (var != null) {
                    Build(new Exp_Variable_Obj(var, tok.StartPos, tok.StopPos));
                }
            } else {
                // Any token type without a branch above ends the build with its text in the
                // message.
                ErrorCode = Exp_Obj.Exp_Error_Code.ERROR_CODE_INVALID;
                ErrorMessage = String.format("Invalid Token: %s", tok.TokenBuffer);
            }
        } // end of while loop

        return (ErrorCode == Exp_Obj.Exp_Error_Code.ERROR_CODE_VALID);
    }

    @Override
    public String Compose() {
        // Compose does not start a build. It returns an empty string until InitializeExpression
        // has succeeded.
        if (Exp != null) {
            return Exp.Compose();
        } else {
            return "";
        }
    }

}
