/*
 * Each test builds a GTV_Expression over a small attribute table and checks the string that
 * GetStringValue returns, or the error code and message. Cases cover operator priority, casts,
 * undefined variables, validation errors and tokenizer errors. Others check string functions given
 * positions or widths past the text.
 */
package gti.software.ExpEngine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GTV_ExpressionTest {

	// A feature's attribute values, as GTViewer_Expression_Tools puts them in the table.
	private static Exp_Variable_Table feature() {
		// Expressions below name this variable Height and height, so these tests expect names to
		// match regardless of case.
		Exp_Variable_Table vt = new Exp_Variable_Table();
		vt.Add(new Exp_Variable("HEIGHT", "12"));
		vt.Add(new Exp_Variable("Name", "Pole"));
		return vt;
	}

	private static String value(String exp) {
		GTV_Expression expression = new GTV_Expression(exp, feature());
		String value = expression.GetStringValue();
		// The error message is the failure text, so a broken expression reports why it failed
		// instead of a bare wrong value.
		assertEquals(expression.ErrorMessage, Exp_Obj.Exp_Error_Code.ERROR_CODE_VALID, expression.ErrorCode);
		return value;
	}

	@Test
	public void evaluatesAttributeExpression() {
		assertEquals("POLE tall", value("IfFunct(ToInt(Height) > 10, Upper(Name) + ' tall', 'short')"));
		assertEquals("short", value("IfFunct(ToInt(height) > 20, Upper(Name) + ' tall', 'short')"));
		assertEquals("Pole: 24", value("Name + ': ' + ToString(ToInt(Height) * 2)"));
	}

	@Test
	public void operatorPriority() {
		assertEquals("14", value("ToString(2+3*4)"));
		assertEquals("20", value("ToString((2+3)*4)"));
		// Subtraction groups from the left: (10-4)-3 = 3, not 10-(4-3) = 11.
		assertEquals("3", value("ToString(10-4-3)"));
		// AND binds before OR: 2<1 AND 1=2 is FALSE, and 1=1 OR FALSE is TRUE.
		assertEquals("TRUE", value("1=1 OR 2<1 AND 1=2"));
		assertEquals("FALSE", value("NOT(1=1) OR 2<1"));
	}

	@Test
	public void casts() {
		assertEquals("8", value("ToString(ToInt('7')+1)"));
		assertEquals("3.5", value("ToDouble('2.5')+1"));
		// Two integers divide as integers, so 10/4 gives 2; a double operand gives 2.5.
		assertEquals("2", value("ToString(10/4)"));
		assertEquals("2.5", value("ToString(10.0/4)"));
		assertEquals("23", value("'2'+'3'"));
	}

	@Test
	public void undefinedVariables() {
		GTV_Expression expression = new GTV_Expression("Concat(Owner, Name)", feature());
		assertEquals("", expression.GetStringValue());
		assertEquals(Exp_Obj.Exp_Error_Code.ERROR_CODE_VARIABLE_NOT_DEFINED, expression.ErrorCode);
		// The message carries two spaces before the variable name.
		assertEquals("Variable has not been defined:  Owner", expression.ErrorMessage);

		// As the attribute info sets it: an unknown variable is empty, not an error.
		for (String exp : new String[] {"Owner + Name", "Concat(Owner, Name)"}) {
			expression = new GTV_Expression(exp, feature());
			// This flag must be set before GetStringValue; once it is, Owner counts as empty and
			// both forms give just "Pole".
			expression.VariablesMustBeDefined = false;
			assertEquals("Pole", expression.GetStringValue());
			assertEquals(Exp_Obj.Exp_Error_Code.ERROR_CODE_VALID, expression.ErrorCode);
		}
	}

	@Test
	public void invalidExpressions() {
		String[][] cases = {
				{"(1+2", "ERROR_CODE_MISMATCH_PAREN", "Parentheses do not match."},
				{"Left('abc')", "ERROR_CODE_TOO_FEW_PARAMETERS", "LEFT Function has too few parameters."},
				{"Upper(1)", "ERROR_CODE_STRING_EXPECTED", "String Function expecting first parameter to be a String type."},
				{"Name + 1", "ERROR_CODE_TYPE_MISMATCH", "STRING Type cannot be used with INTEGER Type"},
				{"", "ERROR_CODE_INVALID", "Expression String was not specified."}};
		for (String[] c : cases) {
			GTV_Expression expression = new GTV_Expression(c[0], feature());
			// Validate reports the code and message without evaluating; GetStringValue then yields
			// "".
			Exp_Validate_Return_Obj ret = expression.Validate();
			assertEquals(c[0], c[1], ret.errorFlag.name());
			assertEquals(c[0], c[2], ret.errorFlagMsg);
			assertEquals("", expression.GetStringValue());
		}
	}

	@Test
	public void tokenizerErrors() {
		for (String exp : new String[] {"Name & 'x'", "[Name"}) {
			GTV_Expression expression = new GTV_Expression(exp, feature());
			assertEquals(exp, Exp_Obj.Exp_Error_Code.ERROR_CODE_INVALID_TOKEN, expression.Validate().errorFlag);
			assertEquals("", expression.GetStringValue());
		}
	}

	@Test
	public void stringFunctionsPastTheText() {
		// The start counts from 0 and the length is clipped to the text: from index 2 of "Pole"
		// comes "le". A start past the end gives "".
		assertEquals("le", value("SUBSTR(Name, 2, 10)"));
		assertEquals("", value("SUBSTR(Name, 9, 2)"));
		// An empty pad string adds nothing, so the width of 6 is not reached.
		assertEquals("Pole", value("RPAD(Name, 6, '')"));
		assertEquals("Pole", value("LPAD(Name, 6, '')"));
	}

	@Test
	public void formatWithZeroWidth() {
		assertEquals("3.14", value("FORMAT(3.14159, 0, 2)"));
	}
}
