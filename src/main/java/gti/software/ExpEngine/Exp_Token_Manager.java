/*
 * Breaks one expression string into tokens on demand, one per GetToken call, by moving a cursor
 * forward through the text. Each call skips whitespace, records the token's inclusive start and
 * stop character indexes, fills TokenBuffer with the token text, sets ErrorCode, and returns an
 * Exp_Token built by CreateReturnObject. CreateReturnObject also remembers the token type, so the
 * next '+' or '-' can be read as binary or unary. GetParameterList moves the same cursor: when the
 * text at the cursor is a parenthesised argument list, it splits that list at top-level commas
 * into raw text parameters and leaves the cursor just past the closing parenthesis.
 */
package gti.software.ExpEngine;

import java.util.ArrayList;
import java.util.List;

public class Exp_Token_Manager
{
/**
 * Source text being scanned; its length is cached at construction and used for every bound check.
 */
String TokenStr = "";
int TokenStrLen = 0;
/**
 * Type of the token last returned; GetToken consults it to choose between binary and unary '+' and
 * '-'.
 */
Exp_Obj.Exp_Token_Type LastToken  = Exp_Obj.Exp_Token_Type.TOKEN_ERROR;
/**
 * Index of the next unread character; it equals TokenStrLen once the text is used up, and
 * two-character lookaheads check pos+1 first so it never passes that.
 */
int pos = 0;
/**
 * Inclusive index range of the last token in TokenStr; for a one-character token both equal its
 * index, while for "<=" StopPos is one more than StartPos.
 */
public int StartPos = 0;
public int StopPos = 0;
/**
 * Holds ERROR_CODE_INVALID until the first GetToken call, which resets it to valid before
 * scanning.
 */
public Exp_Obj.Exp_Error_Code ErrorCode = Exp_Obj.Exp_Error_Code.ERROR_CODE_INVALID;
/**
 * Text of the last token, without the surrounding quotes of a string literal or the brackets of a
 * [name].
 */
public String TokenBuffer = "";
/**
 * Starts the cursor at index 0 with LastToken set to UNINITIALIZED, which is the state the first
 * '+' or '-' is classified against.
 */
Exp_Token_Manager(String token)
    {
    TokenStr = token;
    LastToken = Exp_Obj.Exp_Token_Type.UNINITIALIZED;
    this.TokenStrLen = TokenStr.length();
    }
/**
 * Advances pos past characters that Character.isWhitespace accepts, stopping at the end of the
 * text.
 */
void SkipWhiteSpace()
    {
    while(pos < this.TokenStrLen && Character.isWhitespace(TokenStr.charAt(pos)))
      pos++;
    }
/**
 * Every GetToken result is built here, so LastToken always tracks the type just returned, error
 * and undefined tokens included.
 */
public Exp_Token CreateReturnObject(Exp_Obj.Exp_Token_Type tokenType)
    {
    LastToken = tokenType;
    return new Exp_Token(tokenType,TokenBuffer,StartPos,StopPos);
    }
// Tells whether a following '+' or '-' is a binary operator (true) or a unary sign (false)
boolean IsBinaryOperandToken(Exp_Obj.Exp_Token_Type tokenType)
    {
    // The switch compares the enum's numeric value field rather than constants, so renumbering
    // Exp_Token_Type changes which previous tokens make a following sign unary.
    switch(tokenType.value)
        {
        case 0:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
            return false;
        }
    return true;
    }
/**
 * Returns the next token starting at pos, or STOP with an empty buffer once only whitespace
 * remains, and STOP again on each later call. The branch is chosen by the first non-blank
 * character.
 */
public Exp_Token GetToken()
    {
    // Both are reset on each call, so a valid result never carries an earlier call's error or
    // text.
    this.ErrorCode = Exp_Obj.Exp_Error_Code.ERROR_CODE_VALID;
    this.TokenBuffer ="";
    SkipWhiteSpace();
    this.StartPos = pos;
    this.StopPos  = pos;
    if(pos == this.TokenStrLen)
        {
        return CreateReturnObject(Exp_Obj.Exp_Token_Type.STOP);
        }
    else
        {
        char chToken = TokenStr.charAt(pos);
        // Either quote opens a string and only the same character closes it, so 'say "hi"' keeps
        // the double quotes as text; no escape sequence is recognised.
        if(chToken == '\'' || chToken == '"')
            {
            char chExit  = chToken;
            this.pos++;
            boolean bFound = false;
            while(pos < this.TokenStrLen)
                {
                chToken  = TokenStr.charAt(pos);
                if(chToken == chExit)
                    {
                    bFound = true;
                    break;
                    }
                else
                    this.TokenBuffer +=chToken;
                this.pos++;
                }
                // Unterminated string: pos is now TokenStrLen and StopPos is the last character's
                // index, e.g. 'ab gives StopPos 2, so the following call returns STOP.
                if(bFound == false)
                {
                this.ErrorCode = Exp_Obj.Exp_Error_Code.ERROR_CODE_MISSING_QUOTE;
                StopPos = pos-1;
                return CreateReturnObject(Exp_Obj.Exp_Token_Type.TOKEN_ERROR);
                }
            // StopPos points at the closing quote, and pos moves one past it.
            StopPos = pos;
                this.pos++;
            return CreateReturnObject(Exp_Obj.Exp_Token_Type.LITERAL_STRING);
            }
        else if(chToken == '+')
            {
            this.TokenBuffer +=chToken;
            this.pos++;
            // No digits are taken here: a sign stays a separate token, and LastToken alone decides
            // binary versus unary.
            if(this.IsBinaryOperandToken(LastToken))
                return CreateReturnObject(Exp_Obj.Exp_Token_Type.BIN_ADD);
            else
                return CreateReturnObject(Exp_Obj.Exp_Token_Type.UNARY_ADD);
            }
        else if(chToken == '-')
            {
            this.TokenBuffer +=chToken;
            this.pos++;
            if(this.IsBinaryOperandToken(LastToken))
                return CreateReturnObject(Exp_Obj.Exp_Token_Type.BIN_SUB);
            else
                return CreateReturnObject(Exp_Obj.Exp_Token_Type.UNARY_SUB);
            }
        else if(chToken == '*')
            {
            this.TokenBuffer +=chToken;
            this.pos++;
            return CreateReturnObject(Exp_Obj.Exp_Token_Type.MUL);
            }
        else if(chToken == '/')
            {
            this.TokenBuffer +=chToken;
            this.pos++;
            return CreateReturnObject(Exp_Obj.Exp_Token_Type.DIV);
            }
        else if(chToken == '>')
            {
            this.TokenBuffer +=chToken;
            // Looks one character ahead without consuming it; only an immediately following '='
            // joins, so "> =" with a space gives GREATER and then EQUAL.
            if(pos+1 < this.TokenStrLen)
                {
                char chNext = TokenStr.charAt(pos+1);
                if(chNext == '=')
                    {
                    this.StopPos = pos+1;
                    this.TokenBuffer+= chNext;
                    this.pos+=2;
                    return CreateReturnObject(Exp_Obj.Exp_Token_Type.GREATER_EQUAL);
                    }
                }
            this.pos++;
            return CreateReturnObject(Exp_Obj.Exp_Token_Type.GREATER);
            }
        else if(chToken == '<')
            {
            this.TokenBuffer +=chToken;
            if(pos+1 < this.TokenStrLen)
                {
                char chNext = TokenStr.charAt(pos+1);
                if(chNext == '=')
                    {
                    this.StopPos = pos+1;
                    this.TokenBuffer+= chNext;
                    this.pos+=2;
                    return CreateReturnObject(Exp_Obj.Exp_Token_Type.LESS_EQUAL);
                    }
                else if(chNext == '>')
                    {
                    this.StopPos = pos+1;
                    this.TokenBuffer+= chNext;
                    this.pos+=2;
                    return CreateReturnObject(Exp_Obj.Exp_Token_Type.NOT_EQUAL);
                    }
                }
            this.pos++;
            return CreateReturnObject(Exp_Obj.Exp_Token_Type.LESS);
            }
        else if(chToken == '!')
            {
            this.TokenBuffer +=chToken;
            if(pos+1 < this.TokenStrLen)
                {
                char chNext = TokenStr.charAt(pos+1);
                if(chNext == '=')
                    {
                    this.StopPos = pos+1;
                    this.TokenBuffer+= chNext;
                    this.pos+=2;
                    return CreateReturnObject(Exp_Obj.Exp_Token_Type.NOT_EQUAL);
                    }
                }
            this.pos++;
            return CreateReturnObject(Exp_Obj.Exp_Token_Type.NOT);
            }
        else if(chToken == '=')
            {
            // A single '=' is the equality token; "==" comes out as two EQUAL tokens.
            this.TokenBuffer +=chToken;
            this.pos++;
            return CreateReturnObject(Exp_Obj.Exp_Token_Type.EQUAL);
            }
        else if(chToken == '&')
            {
            this.TokenBuffer +=chToken;
            // Only "&&" is accepted; a lone '&' yields UNDEFINED with ERROR_CODE_INVALID_TOKEN.
            if(pos+1 < this.TokenStrLen)
                {
                char chNext = TokenStr.charAt(pos+1);
                if(chNext == '&')
                    {
                    this.StopPos = pos+1;
                    this.TokenBuffer+= chNext;
                    this.pos+=2;
                    return CreateReturnObject(Exp_Obj.Exp_Token_Type.RELATIONAL_AND);
                    }
                }
                this.ErrorCode = Exp_Obj.Exp_Error_Code.ERROR_CODE_INVALID_TOKEN;
                return CreateReturnObject(Exp_Obj.Exp_Token_Type.UNDEFINED);
            }
        else if(chToken == '|')
            {
            this.TokenBuffer +=chToken;
            // As with '&', only the doubled form "||" forms a token.
            if(pos+1 < this.TokenStrLen)
                {
                char chNext = TokenStr.charAt(pos+1);
                if(chNext == '|')
                    {
                    this.StopPos = pos+1;
                    this.TokenBuffer+= chNext;
                    this.pos+=2;
                    return CreateReturnObject(Exp_Obj.Exp_Token_Type.RELATIONAL_OR);
                    }
                }
                this.ErrorCode = Exp_Obj.Exp_Error_Code.ERROR_CODE_INVALID_TOKEN;
                return CreateReturnObject(Exp_Obj.Exp_Token_Type.UNDEFINED);
            }
        else if(Character.isDigit(chToken)!=false || chToken == '.')
            {
            int nDigit = 0;
            while(pos < this.TokenStrLen)
                {
                chToken  = TokenStr.charAt(pos);
                if(Character.isDigit(chToken)==false && chToken != '.')
                    break;
                if(chToken == '.')
                    nDigit++;
                TokenBuffer+=chToken;
                // StopPos follows each character taken, so it ends on the final digit or dot.
                StopPos = pos;
                pos++;
                }
            if(nDigit == 0)
                return CreateReturnObject(Exp_Obj.Exp_Token_Type.LITERAL_INT);
            if(nDigit == 1)
                return CreateReturnObject(Exp_Obj.Exp_Token_Type.LITERAL_DOUBLE);
            this.ErrorCode = Exp_Obj.Exp_Error_Code.ERROR_CODE_INVALID_NUMBER;
            return CreateReturnObject(Exp_Obj.Exp_Token_Type.UNDEFINED);
            }
        else if(Character.isLetter(chToken)!=false || chToken == '[')
            {
            boolean bOk = false;
            boolean bComplexName = false;
            // A bracketed name takes every character up to the next ']', spaces and symbols
            // included, e.g. [unit price] gives the text "unit price".
            if(chToken == '[')
                {
                pos++;
                while(this.pos <this.TokenStrLen)
                    {
                    chToken = TokenStr.charAt(pos);
                    if(chToken == ']')
                        {
                        pos++;
                        bOk = true;
                        break;
                        }
                    else
                        {
                        TokenBuffer+=chToken;
                        this.StopPos = pos;
                        pos ++;
                        }
                    }
                    // The name is marked complex even when no ']' was found; bOk then stays false
                    // and the token becomes TOKEN_ERROR below.
                    bComplexName = true;
                }
                else
                {
                // A plain name starts with a letter and continues over letters, digits and
                // underscores, e.g. rate_2x; this scan cannot fail, so bOk is set unconditionally.
                while(pos < this.TokenStrLen)
                    {
                    chToken  = TokenStr.charAt(pos);
                    if(Character.isLetter(chToken)!=false || Character.isDigit(chToken)!=false || chToken == '_')
                        {
                        this.TokenBuffer+=chToken;
                        StopPos = pos;
                        pos++;
                        }
                    else
                        {
                        break;
                        }
                    }
                    bOk = true;
                bComplexName = false;
                }
            if(bOk != false)
                {
                Exp_Obj.Exp_Token_Type tokentype = Exp_Obj.Exp_Token_Type.UNDEFINED;
                // Keywords are matched case-insensitively against the whole text before the
                // complex-name check, so [and] gives RELATIONAL_AND just as and does. Several
                // keywords have two spellings, e.g. TOINT and CINT, and any other text becomes
                // VARIABLE or VARIABLE_COMPLEX_NAME.
                if(this.TokenBuffer.compareToIgnoreCase("AND")==0)
                    tokentype = Exp_Obj.Exp_Token_Type.RELATIONAL_AND;
                else if(this.TokenBuffer.compareToIgnoreCase("OR")==0)
                    tokentype = Exp_Obj.Exp_Token_Type.RELATIONAL_OR;
                else if(this.TokenBuffer.compareToIgnoreCase("NOT")==0)
                    tokentype = Exp_Obj.Exp_Token_Type.NOT;
                else if(this.TokenBuffer.compareToIgnoreCase("TOINT")==0 || this.TokenBuffer.compareToIgnoreCase("CINT")==0)
                    tokentype = Exp_Obj.Exp_Token_Type.INT_CAST;
                else if(this.TokenBuffer.compareToIgnoreCase("TODOUBLE")==0 || this.TokenBuffer.compareToIgnoreCase("CDBL")==0)
                    tokentype = Exp_Obj.Exp_Token_Type.DOUBLE_CAST;
                else if(this.TokenBuffer.compareToIgnoreCase("TOSTRING")==0 || this.TokenBuffer.compareToIgnoreCase("CSTR")==0)
                    tokentype = Exp_Obj.Exp_Token_Type.STRING_CAST;
                else if(this.TokenBuffer.compareToIgnoreCase("LEFT")==0)
                    tokentype = Exp_Obj.Exp_Token_Type.LEFT_STRING_FUNCTION;
                else if(this.TokenBuffer.compareToIgnoreCase("RIGHT")==0)
                    tokentype = Exp_Obj.Exp_Token_Type.RIGHT_STRING_FUNCTION;
                else if(this.TokenBuffer.compareToIgnoreCase("SUBSTR")==0)
                    tokentype = Exp_Obj.Exp_Token_Type.SUBSTR_FUNCTION;
                else if(this.TokenBuffer.compareToIgnoreCase("TRIM")==0)
                    tokentype = Exp_Obj.Exp_Token_Type.TRIM_STRING_FUNCTION;
                else if(this.TokenBuffer.compareToIgnoreCase("LENGTH")==0)
                    tokentype = Exp_Obj.Exp_Token_Type.STRING_LENGTH_FUNCTION;
                else if(this.TokenBuffer.compareToIgnoreCase("IN")==0)
                    tokentype = Exp_Obj.Exp_Token_Type.IN_OPERATOR;
                else if(this.TokenBuffer.compareToIgnoreCase("CONCAT")==0)
                    tokentype =  Exp_Obj.Exp_Token_Type.CONCAT_STRING_FUNCTION;
                else if(this.TokenBuffer.compareToIgnoreCase("LTRIM")==0)
                    tokentype =  Exp_Obj.Exp_Token_Type.LTRIM_STRING_FUNCTION;
                else if(this.TokenBuffer.compareToIgnoreCase("RTRIM")==0)
                    tokentype =  Exp_Obj.Exp_Token_Type.RTRIM_STRING_FUNCTION;
                else if(this.TokenBuffer.compareToIgnoreCase("UPPER")==0)
                    tokentype =  Exp_Obj.Exp_Token_Type.UPPER_FUNCTION;
                else if(this.TokenBuffer.compareToIgnoreCase("LOWER")==0)
                    tokentype =  Exp_Obj.Exp_Token_Type.LOWER_FUNCTION;
                else if(this.TokenBuffer.compareToIgnoreCase("RPAD")==0)
                    tokentype = Exp_Obj.Exp_Token_Type.RPAD_FUNCTION;
                else if(this.TokenBuffer.compareToIgnoreCase("LPAD")==0)
                    tokentype = Exp_Obj.Exp_Token_Type.LPAD_FUNCTION;
                else if(this.TokenBuffer.compareToIgnoreCase("INSTR")==0)
                    tokentype = Exp_Obj.Exp_Token_Type.INSTR_FUNCTION;
                else if(this.TokenBuffer.compareToIgnoreCase("REPLACE")==0)
                    tokentype = Exp_Obj.Exp_Token_Type.REPLACE_FUNCTION;
                else if(this.TokenBuffer.compareToIgnoreCase("FORMAT")==0)
                    tokentype =  Exp_Obj.Exp_Token_Type.FORMAT_FUNCTION;
                else if(this.TokenBuffer.compareToIgnoreCase("IFFUNCT")==0)
                    tokentype =  Exp_Obj.Exp_Token_Type.IFFUNCT_FUNCTION;
                else if(this.TokenBuffer.compareToIgnoreCase("CRLF")==0)
                    tokentype =  Exp_Obj.Exp_Token_Type.CRLF_TOKEN;
                else if(this.TokenBuffer.compareToIgnoreCase("TRUE")==0)
                    tokentype =  Exp_Obj.Exp_Token_Type.TRUE_TOKEN;
                else if(this.TokenBuffer.compareToIgnoreCase("FALSE")==0)
                    tokentype =  Exp_Obj.Exp_Token_Type.FALSE_TOKEN;
                else if(this.TokenBuffer.compareToIgnoreCase("DIM")==0)
                    tokentype =  Exp_Obj.Exp_Token_Type.DIM_INSTRUCTION;
                else if(this.TokenBuffer.compareToIgnoreCase("SET")==0)
                    tokentype =  Exp_Obj.Exp_Token_Type.SET_INSTRUCTION;
                else if(this.TokenBuffer.compareToIgnoreCase("TESTEXP")==0)
                    tokentype =  Exp_Obj.Exp_Token_Type.TESTEXP_INSTRUCTION;
                else if(this.TokenBuffer.compareToIgnoreCase("RESET_STATE")==0)
                    tokentype =  Exp_Obj.Exp_Token_Type.RESET_STATE_INSTRUCTION;
                else if(this.TokenBuffer.compareToIgnoreCase("AS")==0)
                    tokentype =  Exp_Obj.Exp_Token_Type.AS_INSTRUCTION;
                else if(this.TokenBuffer.compareToIgnoreCase("LIKE")==0)
                    tokentype =  Exp_Obj.Exp_Token_Type.SQL_LIKE;
                else if(this.TokenBuffer.compareToIgnoreCase("INTEGER")==0)
                    tokentype =  Exp_Obj.Exp_Token_Type.INT_INSTRUCTION;
                else if(this.TokenBuffer.compareToIgnoreCase("DOUBLE")==0)
                    tokentype =  Exp_Obj.Exp_Token_Type.DOUBLE_INSTRUCTION;
                else if(this.TokenBuffer.compareToIgnoreCase("STRING")==0)
                    tokentype =  Exp_Obj.Exp_Token_Type.STRING_INSTRUCTION;
                else if(this.TokenBuffer.compareToIgnoreCase("CHR")==0)
                    tokentype =  Exp_Obj.Exp_Token_Type.CHR_TOKEN;
                else if(this.TokenBuffer.compareToIgnoreCase("PRETTY")==0)
                    tokentype =  Exp_Obj.Exp_Token_Type.PRETTY_TOKEN;
                else if(bComplexName)
                    tokentype = Exp_Obj.Exp_Token_Type.VARIABLE_COMPLEX_NAME;
                else
                    tokentype = Exp_Obj.Exp_Token_Type.VARIABLE;

                // Every branch above assigns a type other than UNDEFINED, so the token is returned
                // here whenever bOk is true.
                if(tokentype != Exp_Obj.Exp_Token_Type.UNDEFINED)
                    return CreateReturnObject(tokentype);
                }

            // Reached only for a bracketed name that lacks its closing ']'.
            this.ErrorCode = Exp_Obj.Exp_Error_Code.ERROR_CODE_INVALID_TOKEN;
            return CreateReturnObject(Exp_Obj.Exp_Token_Type.TOKEN_ERROR);
            }
        else if(chToken == '(')
            {
            pos++;
            this.TokenBuffer +=chToken;
            return CreateReturnObject(Exp_Obj.Exp_Token_Type.OPEN_PAREN);
            }
        else if(chToken == ')')
            {
            pos++;
            this.TokenBuffer +=chToken;
            return CreateReturnObject(Exp_Obj.Exp_Token_Type.CLOSE_PAREN);
            }
        else if(chToken == ',')
            {
            pos++;
            this.TokenBuffer +=chToken;
            return CreateReturnObject(Exp_Obj.Exp_Token_Type.COMMA_TOKEN);
            }
        else
            {
            // Any other character, e.g. '%' or ';', yields TOKEN_ERROR with
            // ERROR_CODE_INVALID_TOKEN.
            this.ErrorCode = Exp_Obj.Exp_Error_Code.ERROR_CODE_INVALID_TOKEN;
            return CreateReturnObject(Exp_Obj.Exp_Token_Type.TOKEN_ERROR);
            }
        }
    }

/**
 * Returns each argument's raw text as a PARAMETER_TOKEN, or null with ErrorCode set on a missing
 * parenthesis or quote. For (a, f(b,c), 'x,y') it gives "a", " f(b,c)" and " 'x,y'": spaces and
 * quotes are kept, and commas inside nested parentheses or quotes do not split.
 */
public List<Exp_Token> GetParameterList()
    {
    List<Exp_Token> valuesList = new ArrayList<>();
    SkipWhiteSpace();
    // The list must begin with '(' at the cursor after whitespace; otherwise the call returns null
    // with ERROR_CODE_EXPECTING_OPEN_PAREN and pos stays at the rejected character.
    if(pos == this.TokenStrLen)
        {
        this.ErrorCode = Exp_Obj.Exp_Error_Code.ERROR_CODE_EXPECTING_OPEN_PAREN;
        return null;
        }
    char chToken = this.TokenStr.charAt(pos);
    if(chToken != '(')
        {
        this.ErrorCode =  Exp_Obj.Exp_Error_Code.ERROR_CODE_EXPECTING_OPEN_PAREN;
        return null;
        }
    int start = pos;
    int end   = 0;
    // parens counts open parentheses, starting at 1 for the one just checked; when it reaches 0,
    // the list's own closing ')' has been found.
    int parens = 1;
    pos  ++;
    // Each pass of the outer loop collects one argument.
    while(this.pos <this.TokenStrLen && parens!=0)
        {
        String parameter    = "";
        boolean bFoundSpeechMark = false;

        while(pos < this.TokenStrLen && parens!=0)
            {
            chToken = TokenStr.charAt(pos);
            // bFoundSpeechMark ends up true only when the inner loop stops at a comma at depth 1,
            // that is, after an argument that has a successor.
            bFoundSpeechMark = false;
            if(chToken == '(')
                {
                parens++;
                }
            else if(chToken == ')')
                {
                parens--;
                if(parens == 0)
                        end   = pos;
                }
            else if(chToken == '\'' || chToken=='"')
                {
                // Quoted text is copied as one unit with both quote marks: the opening one here
                // and the closing one by the append below, so commas and parentheses inside quotes
                // are ignored.
                parameter +=chToken;
                this.pos++;
                char chExit = chToken;
                boolean bFound = false;
                while(this.pos < this.TokenStrLen)
                    {
                    chToken = this.TokenStr.charAt(this.pos);
                    if(chToken == chExit)
                        {
                        bFound = true;
                        break;
                        }
                    else
                        parameter +=chToken;
                    this.pos++;
                    }
                // An unclosed quote anywhere in the list ends the call with
                // ERROR_CODE_MISSING_QUOTE and null.
                if(bFound==false)
                    {
                    this.ErrorCode = Exp_Obj.Exp_Error_Code.ERROR_CODE_MISSING_QUOTE;
                    return null;
                    }
                }
            else if(chToken == ',' && parens==1)
                {
                bFoundSpeechMark = true;
                break;
                }
            // The list's closing ')' is the only character not copied, since parens is already 0
            // when it is reached; inner ')' characters are kept.
            if(parens > 0)
                parameter +=chToken;
            pos++;
            }
        // The text ran out before the closing ')' and without a top-level comma, e.g. (a.
        if(parens!=0 && bFoundSpeechMark==false)
            {
            this.ErrorCode = Exp_Obj.Exp_Error_Code.ERROR_CODE_EXPECTING_CLOSE_PAREN;
            return null;
            }
        // Each parameter carries the StartPos and StopPos of the last GetToken call, not its own
        // position in the text.
        Exp_Token testToken = new Exp_Token(Exp_Obj.Exp_Token_Type.PARAMETER_TOKEN,parameter,this.StartPos,this.StopPos);
        valuesList.add(testToken);
        // Steps over the comma so the next argument starts after it; with (a,) that next argument
        // is the empty string.
        if(bFoundSpeechMark==true)
            pos++;
        }
    // Catches text that ends right after a comma, e.g. (a, : the inner loop returned with the flag
    // set, so the check above did not fire.
    if(parens != 0)
        {
        this.ErrorCode = Exp_Obj.Exp_Error_Code.ERROR_CODE_EXPECTING_CLOSE_PAREN;
        return null;
        }

    // For () start is 0 and end is 1, so the single empty parameter is dropped and an empty list
    // is returned; ( ) returns one parameter holding a space. Only this case sets ErrorCode;
    // otherwise a success keeps the value left by the last GetToken.
    if(start==end-1)
        {
        valuesList.clear();
        this.ErrorCode = Exp_Obj.Exp_Error_Code.ERROR_CODE_VALID;
        }
    return valuesList;
    }
}
