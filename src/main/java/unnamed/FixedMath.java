package unnamed;

/**
 * Fixed-point helpers with 12 fraction bits, so 1.0 is 4096 and 1.5 is 6144; PI is 12868, about
 * 3.1416 times 4096.
 */
public abstract class FixedMath {
	private static int FRAC_BITS = 12; // number of bits the fraction part holds
	private static int ONE = 1 << FRAC_BITS;
	private static int FRAC_MASK = (1 << FRAC_BITS) - 1;
	
	// fixed-point zero
	private static int ZERO = 0;
	
	private static int PI_FIXED = 12868;
	
	/**************************************************************************
	 * Class Methods
	 **************************************************************************/
	// Conversion
	public static int toInt(int n) {
		// Rounds half away from zero before dropping the fraction: 6144 (1.5) gives 2, and -6144
		// gives -2.
		return n < ZERO ? -(roundToDecimals(-n, 0) >> FRAC_BITS) : roundToDecimals(n, 0) >> FRAC_BITS; 
	}
	// translates an int into fixed-point format
	public static int toFixed(int n) {
		return n << FRAC_BITS;
	}
	
	public static int max(int a, int b) {
		return a >= b ? a : b;
	}
	
	public static int roundToDecimals(int n, int decimals) {
		int divisor = 10;
		for (int d = 0; d < decimals; d++) {
			divisor *= 10;
		}
		// With decimals 0 this is 5/10, i.e. 2048 (0.5); each extra decimal divides it by ten.
		int r = divide(toFixed(5), toFixed(divisor));
		if (n < ZERO) {
			r = -r;
		}
		return n + r;
	}
	
	public static int multiply(int a, int b) {
		int frac_bits = FRAC_BITS;
		boolean negative = false;
		int frac_mask = FRAC_MASK;
		
		// If either operand has no fraction, one integer multiply is enough: 6144 times 2.0 is
		// 6144 * 2 = 12288 (3.0).
		if ((a & frac_mask) == ZERO) {
			return (a >> frac_bits) * b;
		}
		if ((b & frac_mask) == ZERO) {
			return a * (b >> frac_bits);
		}
		if (a < ZERO && b > ZERO || a > ZERO && b < ZERO) {
			negative = true;
		}
		// turn a and b into positives
		if (a < ZERO ) {
			a = -a;
		}
		if (b < ZERO) {
			b = -b;
		}
		// scale both operands down, giving up fraction bits, until they fit
		while (max(a, b) >= 1 << 31 - frac_bits) {
			a >>= 1;
			b >>= 1;
			frac_mask >>= 1;
			frac_bits--;
		}
		
		// The product is the sum of integer times integer, fraction times fraction and the two
		// cross terms; the final shift restores the bits given up above.
		int product = ((a >> frac_bits) * (b >> frac_bits)) << frac_bits;
		product += ((a & frac_mask) * (b & frac_mask)) >> frac_bits;
		product += ((a & ~frac_mask) * (b & frac_mask)) >> frac_bits;
		product += ((a & frac_mask) * (b & ~frac_mask)) >> frac_bits;
		product <<= FRAC_BITS - frac_bits;
		
		// A still-positive product turning negative means it ran past 32 bits.
		if (product < ZERO) {
			throw new ArithmeticException("Overflow");
		}
		if (negative) {
			product = -product;
		}
		return product;
	}
	
	public static int divide(int a, int b) {
		int frac_bits = FRAC_BITS;
		boolean negative = false;
		
		// Dividing by a whole number needs no shifting, and the result keeps a's scale.
		if (b == ONE) {
			return a;
		}
		if ((b & FRAC_MASK) == ZERO) {
			return a / (b >> frac_bits);
		}
		if (a < ZERO && b > ZERO || a > ZERO && b < ZERO) {
			negative = true;
		}
		if (a < ZERO) {
			a = -a;
		}
		if (b < ZERO) {
			b = -b;
		}
		// scale both operands down, giving up fraction bits, until the
		// shifted dividend fits; the ratio stays the same
		while (max(a, b) >= 1 << 31 - frac_bits) {
			a >>= 1;
			b >>= 1;
			frac_bits--;
		}
		// Shifting a first keeps frac_bits of fraction in the quotient; the second shift brings it
		// back to 12 bits.
		int quotient = ((a << frac_bits) / b) << FRAC_BITS - frac_bits;
		if (negative) {
			quotient = -quotient;
		}
		return quotient;
	}
	
	public static int sin(int x) {
		// radians to degrees
		x = multiply(x, divide(toFixed(180), PI));
		// loop between 0 and 360 degrees
		x %= toFixed(360);
		if (x < ZERO) {
			x = toFixed(360) + x;
		}
		// fold the angle into the range -90..90 degrees
		if (x >= toFixed(90) && x < toFixed(270)) {
			x = toFixed(180) - x;
		} else if (x >= toFixed(270) && x < toFixed(360)){
			x = -(toFixed(360) - x);
		}
		// From here x is in quarter turns: 90 degrees, 368640, becomes 4096 (1.0).
		x /= 90;
		
		// polynomial approximation in units of 90 degrees
		int x_squared = multiply(x, x);
		x = multiply(x,
				((multiply((multiply((multiply(-18, x_squared) + 326), x_squared) - 2646), x_squared) + 6434)));
		return x;
	}
	
	public static int cos(int x) {
		// cos(x) = sin(pi/2 - x); PI / 2 is 6434.
		return sin(PI / 2 - x);
	}
	
	public static int PI = PI_FIXED;
}
