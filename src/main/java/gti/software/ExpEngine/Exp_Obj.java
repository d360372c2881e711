/*
 * Abstract root of the expression tree: declares the token, data type, error code, object type and
 * priority enums, each carrying an int value, plus the source start/stop positions shared by every
 * node. Its accessors return neutral defaults (zero, empty string, NO_TYPE, NONE, LOWEST, valid)
 * so subclasses override only what they compute. Binary operators combine the left and right
 * operand flags declared here into a single switch key.
 */
package gti.software.ExpEngine;

public abstract class Exp_Obj
{
	/**
	 * Token kinds for the expression language; negative values mark error, uninitialized and
	 * undefined states, and the values run consecutively from TOKEN_ERROR (-3) through
	 * PARAMETER_TOKEN (60).
	 */
	public enum Exp_Token_Type
	{
		TOKEN_ERROR(-3),
		UNINITIALIZED(-2),
		UNDEFINED(-1),
		START(0),
		STOP(1),
		LITERAL_INT(2),
		LITERAL_DOUBLE(3),
		LITERAL_STRING(4),
		BIN_ADD(5),
		BIN_SUB(6),
		UNARY_ADD(7),
		UNARY_SUB(8),
		MUL(9),
		DIV(10),
		OPEN_PAREN(11),
		CLOSE_PAREN(12),
		RELATIONAL_AND(13),
		RELATIONAL_OR(14),
		EQUAL(15),
		NOT_EQUAL(16),
		GREATER(17),
		LESS(18),
		GREATER_EQUAL(19),
		LESS_EQUAL(20),
		NOT(21),
		VARIABLE(22),
		COMMENT(23),
		INT_CAST(24),
		DOUBLE_CAST(25),
		STRING_CAST(26),
		LEFT_STRING_FUNCTION(27),
		RIGHT_STRING_FUNCTION(28),
		SUBSTR_FUNCTION(29),
		TRIM_STRING_FUNCTION(30),
		LTRIM_STRING_FUNCTION(31),
		RTRIM_STRING_FUNCTION(32),
		STRING_LENGTH_FUNCTION(33),
		IN_OPERATOR(34),
		CONCAT_STRING_FUNCTION(35),
		UPPER_FUNCTION(36),
		LOWER_FUNCTION(37),
		RPAD_FUNCTION(38),
		LPAD_FUNCTION(39),
		INSTR_FUNCTION(40),
		REPLACE_FUNCTION(41),
		IFFUNCT_FUNCTION(42),
		VARIABLE_COMPLEX_NAME(43),
		CRLF_TOKEN(44),
		TRUE_TOKEN(45),
		FALSE_TOKEN(46),
		SQL_LIKE(47),
		FORMAT_FUNCTION(48),
		DIM_INSTRUCTION(49),
		SET_INSTRUCTION(50),
		TESTEXP_INSTRUCTION(51),
		AS_INSTRUCTION(52),
		INT_INSTRUCTION(53),
		DOUBLE_INSTRUCTION(54),
		STRING_INSTRUCTION(55),
		RESET_STATE_INSTRUCTION(56),
		CHR_TOKEN(57),
		PRETTY_TOKEN(58),
		COMMA_TOKEN(59),
		PARAMETER_TOKEN(60);

		int value;

		private Exp_Token_Type(int valueInt)
		{
			value = valueInt;
		}
	};

	/**
	 * Data type of a node's result; Exp_Not_Obj switches on these raw values, so renumbering them
	 * changes its behaviour.
	 */
	public enum Exp_Data_Type
	{
		NO_TYPE(0),
		INT_TYPE(1),
		DOUBLE_TYPE(2),
		STRING_TYPE(3),
		VARIANT_TYPE(4),
		TYPE_ERROR(5);

		int value;

		private Exp_Data_Type(int valueInt)
		{
			value = valueInt;
		}
	}

	/**
	 * Validation outcomes where only ERROR_CODE_VALID (0) means success; value is public here,
	 * unlike the package-private value fields of the other enums.
	 */
	public enum Exp_Error_Code
	{
		ERROR_CODE_VALID(0),
		ERROR_CODE_INVALID_TOKEN(1),
		ERROR_CODE_INVALID(2),
		ERROR_CODE_MISMATCH_PAREN(3),
		ERROR_CODE_INVALID_NUMBER(4),
		ERROR_CODE_MISSING_QUOTE(5),
		ERROR_CODE_TYPE_MISMATCH(6),
		ERROR_CODE_EXPECTING_OPEN_PAREN(7),
		ERROR_CODE_EXPECTING_CLOSE_PAREN(8),
		ERROR_CODE_FUNCTION_ERROR(9),
		ERROR_CODE_TOO_FEW_PARAMETERS(10),
		ERROR_CODE_TOO_MANY_PARAMETERS(11),
		ERROR_CODE_STRING_EXPECTED(12),
		ERROR_CODE_INT_EXPECTED(13),
		ERROR_CODE_DOUBLE_EXPECTED(14),
		ERROR_CODE_INT_OR_DOUBLE_EXPECTED(15),
		ERROR_CODE_VARIABLE_NOT_DEFINED(16),
		ERROR_CODE_MISSING_CLOSING_BRACKET(17),
		ERROR_CODE_INVALID_INSTRUCTION(18),
		ERROR_CODE_EXPECTING_PARAMETER(19),
		ERROR_CODE_UNITITALIZED(20);

	public
		int value;

		private Exp_Error_Code(int valueInt)
		{
			value = valueInt;
		}
	}

	/**
	 * Role a node plays in the token stream; Exp_N_Parameter_Function_Obj reports OPERAND_TYPE and
	 * Exp_Open_Paren_Obj reports OPEN_PAREN_TYPE.
	 */
	public enum Exp_Obj_Type
	{
		NONE(0),
		OPERAND_TYPE(1),
		EXPRESSION_TYPE(2),
		BINARY_OPERATOR_TYPE(3),
		UNARY_OPERATOR_TYPE(4),
		OPEN_PAREN_TYPE(5),
		CLOSE_PAREN_TYPE(6),
		START_TYPE(7),
		STOP_TYPE(8),
		FUNCTION_TYPE(9);

		int value;

		private Exp_Obj_Type(int valueInt)
		{
			value = valueInt;
		}
	}

	/**
	 * Ranked by value, with OR (1) lowest among operators and NOT (8) highest, below only the open
	 * parenthesis (9); the close parenthesis sits at 0, and LOWEST at -1 is the default.
	 */
	public enum Exp_Priorities
	{
		LOWEST(-1),
		CLOSE_PAREN_PRIORITY(0),
		OR_PRIORITY(1),
		AND_PRIORITY(2),
		EQUAL_NOT_EQUAL_PRIORITY(3),
		GREATER_LESS_PRIORITY(4),
		ADD_SUB_PRIORITY(5),
		MUL_DIV_PRIORITY(6),
		UNARY_SUB_PRIORITY(7),
		NOT_PRIORITY(8),
		OPEN_PAREN_PRIORITY(9);

		int value;

		private Exp_Priorities(int valueInt)
		{
			value = valueInt;
		}
	}

	public Exp_Obj()
	{
	}

	/**
	 * Positions stay 0 when the no-argument constructor is used.
	 */
	public Exp_Obj(int StartPos, int StopPos)
	{
		this.StartPos = StartPos;
		this.StopPos = StopPos;
	}

	// Operand type flags; an operation type is one left flag plus one right flag
	final int LEFT_LONG_TYPE = 1;
	final int LEFT_DOUBLE_TYPE = 2;
	final int LEFT_STRING_TYPE = 4;

	/**
	 * Right flags start at 8 so their bits never overlap the left flags 1, 2 and 4; every
	 * left+right sum is thus unique, e.g. LEFT_LONG_TYPE + RIGHT_DOUBLE_TYPE = 17.
	 */
	final int RIGHT_LONG_TYPE = 8;
	final int RIGHT_DOUBLE_TYPE = 16;
	final int RIGHT_STRING_TYPE = 32;


	protected int StartPos = 0;
	protected int StopPos = 0;

	public Exp_Data_Type GetDataType()
	{
		return Exp_Data_Type.NO_TYPE;
	}

	public int GetStart()
	{
		return StartPos;
	}

	public int GetStop()
	{
		return StopPos;
	}

	public Exp_Validate_Return_Obj Validate()
	{
		// The default result is valid with an empty message and positions 0, 0, which composite
		// nodes fall back to after their children pass.
		return new Exp_Validate_Return_Obj(Exp_Error_Code.ERROR_CODE_VALID, "", 0, 0);
	}

	// Most objects do not require to be composed and are only used in the run
	// time engine, so only the object that needs this method will override it
	public String Compose()
	{
		return "";
	}

	public double GetDoubleValue()
	{
		return 0.0;
	}

	public int GetIntValue()
	{
		return 0;
	}

	public String GetName()
	{
		return "Exp_Obj";
	}

	public String GetStringValue()
	{
		return "";
	}

	public Exp_Priorities GetPriority()
	{
		return Exp_Priorities.LOWEST;
	}

	public Exp_Obj_Type GetType()
	{
		return Exp_Obj_Type.NONE;
	}

	public boolean IsDynamic()
	{
		// Almost all of the expression objects are not dynamic, if they have
		// children that are dynamic then they include this function.
		return false;
	}
}
