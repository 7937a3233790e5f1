/*
 * Converts a requested baud rate into a 14-bit integer divisor plus fractional-divisor bits. It
 * then decodes that setting back to the rate it actually produces, to judge whether it is close
 * enough. Two families are handled: a 3,000,000 base used by verifyDivisor, and a 12,000,000 base
 * used by verifyDivisor12, where divisor[1] carries an extra selector. Callers pass a two-element
 * array that the encoders fill in place and the verifiers may adjust before decoding. The
 * verifiers return -1 for an unusable rate, 1 when the decoded rate is within 3 percent, and 0
 * otherwise.
 */
package com.welvavex.ftdi.j2xx;

final class FT_BaudRate {

    /**
     * Returns -1 when the rate is 0 or too low to fit, 0 when the fraction rounds up to the next
     * whole divisor, and 1 otherwise. Example, 9600 without hispeed: 3000000/9600 = 312 remainder
     * 4800, fraction = 480000/9600 = 50, which selects bit 16384, so divisor[0] = 312 | 16384 =
     * 16696 and divisor[1] = 0.
     */
    private static byte encodeDivisor(int baudrate, int[] divisor, boolean hispeed) {
        if (baudrate == 0) {
            return (byte) -1;
        }
        int divisor3 = 3000000 / baudrate;
        int scaledDivisor16 = 49152;
        // A quotient with bit 14 or 15 set would collide with the fractional bits; for example 150
        // baud gives 20000, which has bit 14 set, so the rate is rejected.
        if ((divisor3 & 49152) > 0) {
            return (byte) -1;
        }
        divisor[0] = divisor3;
        byte err = 1;
        divisor[1] = 0;
        // Rates within 3 percent below the base collapse to divisor 0, which the decoder turns
        // back into 3,000,000; 2,950,000 gives quotient 1 and fraction 1, so it lands here.
        if (divisor[0] == 1 && (((3000000 % baudrate) * 100) / baudrate) <= 3) {
            divisor[0] = 0;
        }
        int scaledDivisor8 = divisor[0];
        if (scaledDivisor8 == 0) {
            return (byte) 1;
        }
        // Fraction is the remainder in hundredths of a divisor step; the chains below pick the
        // nearest eighth with hispeed, or the nearest of 0, 1/8, 1/4 and 1/2 without it.
        int fraction = ((3000000 % baudrate) * 100) / baudrate;
        // fractions from 7 to 18 keep the 0xC000 sub-divisor bits
        if (hispeed) {
            if (fraction <= 6) {
                scaledDivisor16 = 0;
            } else if (fraction > 18) {
                if (fraction <= 31) {
                    scaledDivisor16 = 32768;
                } else if (fraction <= 43) {
                    scaledDivisor16 = 0;
                    divisor[1] = 1;
                } else if (fraction <= 56) {
                    scaledDivisor16 = 16384;
                } else if (fraction <= 68) {
                    scaledDivisor16 = 16384;
                    divisor[1] = 1;
                } else if (fraction <= 81) {
                    scaledDivisor16 = 32768;
                    divisor[1] = 1;
                } else if (fraction <= 93) {
                    divisor[1] = 1;
                } else {
                    // A fraction of 94 or more is closer to the next integer; err 0 tells
                    // verifyDivisor to drop the fractional bits and add one.
                    scaledDivisor16 = 0;
                    err = 0;
                }
            }
        } else if (fraction <= 6) {
            scaledDivisor16 = 0;
        } else if (fraction > 18) {
            if (fraction <= 37) {
                scaledDivisor16 = 32768;
            } else if (fraction <= 75) {
                scaledDivisor16 = 16384;
            } else {
                scaledDivisor16 = 0;
                err = 0;
            }
        }
        divisor[0] = scaledDivisor8 | scaledDivisor16;
        return err;
    }

    static byte verifyDivisor(int baudrate, int[] divisor, boolean hispeed) {
        byte err = encodeDivisor(baudrate, divisor, hispeed);
        if (err == -1) {
            return -1;
        }
        if (err == 0) {
            // Example, 1900 baud without hispeed: quotient 1578 with fraction 94 returns 0, so the
            // divisor becomes 1579, which decodes to 300000000/157900 = 1899.
            divisor[0] = (divisor[0] & 16383) + 1;
        }
        // hispeed is passed as the decoder's is232r flag and divisor[1] as its hispeed selector,
        // so decoding uses the same sub-divisor table that encoding chose.
        int decbaudrate = decodeBaudRate(divisor[0], divisor[1], hispeed);
        // Deviation is whole percent relative to the smaller rate; remainder is zero only when
        // that percentage is exact, so exactly 3 percent passes and anything above it fails.
        int fraction = baudrate > decbaudrate ? ((baudrate * 100) / decbaudrate) - 100 : ((decbaudrate * 100) / baudrate) - 100;
        int remainder = baudrate > decbaudrate ? ((baudrate % decbaudrate) * 100) % decbaudrate : ((decbaudrate % baudrate) * 100) % baudrate;
        return (fraction >= 3 && (fraction != 3 || remainder != 0)) ? (byte) 0 : (byte) 1;
    }

    static byte verifyDivisor12(int baudrate, int[] divisor) {
        byte err = encodeDivisor12(baudrate, divisor);
        if (err == -1) {
            return -1;
        }
        if (err == 0) {
            divisor[0] = (divisor[0] & 16383) + 1;
        }
        // Same acceptance test as verifyDivisor on the 12,000,000 family; 921600 encodes to
        // divisor 13 with selector 2 and decodes to 1200000000/1300 = 923076, about 0.16 percent
        // high, so the result is 1.
        int decbaudrate = decodeBaudRate12(divisor[0], divisor[1]);
        int i = baudrate;
        int fraction = i > decbaudrate ? ((baudrate * 100) / decbaudrate) - 100 : ((decbaudrate * 100) / baudrate) - 100;
        int remainder = baudrate > decbaudrate ? ((baudrate % decbaudrate) * 100) % decbaudrate : ((decbaudrate % baudrate) * 100) % baudrate;
        return (fraction >= 3 && (fraction != 3 || remainder != 0)) ? (byte) 0 : (byte) 1;
    }

    /**
     * Rebuilds the rate as base times 100 over the divisor in hundredths: the low 14 bits are the
     * whole part and bits 14 and 15 add a fraction. For example, 312 with bit 14 gives 31250, and
     * 300000000/31250 = 9600. Divisor 0 decodes to the undivided 3,000,000.
     */
    private static int decodeBaudRate(int divisor, int hispeed, boolean is232r) {
        if (divisor == 0) {
            return 3000000;
        }
        int baudrateX100 = (divisor & 16383) * 100;
        int frac = divisor & 49152;
        if (!is232r) {
            if (frac == 16384) {
                baudrateX100 += 50;
            } else if (frac == 32768) {
                baudrateX100 += 25;
            } else if (frac == 49152) {
                baudrateX100 += 12;
            }
        } else if (hispeed != 0) {
            if (frac == 0) {
                baudrateX100 += 37;
            } else if (frac == 16384) {
                baudrateX100 += 62;
            } else if (frac == 32768) {
                baudrateX100 += 75;
            } else if (frac == 49152) {
                baudrateX100 += 87;
            }
        } else if (frac == 16384) {
            baudrateX100 += 50;
        } else if (frac == 32768) {
            baudrateX100 += 25;
        } else if (frac == 49152) {
            baudrateX100 += 12;
        }
        return baudrateX100 != 0 ? 300000000 / baudrateX100 : baudrateX100;
    }

    private static byte encodeDivisor12(int baudrate, int[] divisor) {
        if (baudrate == 0) {
            return (byte) -1;
        }
        int divisor3 = 12000000 / baudrate;
        int scaledDivisor16 = 49152;
        if ((49152 & divisor3) > 0) {
            return (byte) -1;
        }
        byte err = 1;
        divisor[1] = 2;
        // Rates within 3 percent of 12,000,000 or 8,000,000 get divisors 0 and 1, which
        // decodeBaudRate12 maps straight back to those two rates.
        if (baudrate >= 11640000 && baudrate <= 12360000) {
            divisor[0] = 0;
            return (byte) 1;
        }
        if (baudrate >= 7760000 && baudrate <= 8240000) {
            divisor[0] = 1;
            return (byte) 1;
        }
        divisor[0] = divisor3;
        divisor[1] = 2;
        if (divisor3 == 1 && (((12000000 % baudrate) * 100) / baudrate) <= 3) {
            divisor[0] = 0;
        }
        int scaledDivisor8 = divisor[0];
        if (scaledDivisor8 == 0) {
            return (byte) 1;
        }
        int fraction = ((12000000 % baudrate) * 100) / baudrate;
        // fractions from 7 to 18 keep the 0xC000 sub-divisor bits
        if (fraction <= 6) {
            scaledDivisor16 = 0;
        } else if (fraction > 18) {
            if (fraction <= 31) {
                scaledDivisor16 = 32768;
            } else if (fraction <= 43) {
                scaledDivisor16 = 0;
                // In this family the odd-eighth selector is divisor[1] = 3 rather than 2.
                divisor[1] = 3;
            } else if (fraction <= 56) {
                scaledDivisor16 = 16384;
            } else if (fraction <= 68) {
                scaledDivisor16 = 16384;
                divisor[1] = 3;
            } else if (fraction <= 81) {
                scaledDivisor16 = 32768;
                divisor[1] = 3;
            } else if (fraction <= 93) {
                divisor[1] = 3;
            } else {
                scaledDivisor16 = 0;
                err = 0;
            }
        }
        divisor[0] = scaledDivisor8 | scaledDivisor16;
        return err;
    }

    private static int decodeBaudRate12(int divisor, int hispeed) {
        if (divisor == 0) {
            return 12000000;
        }
        if (divisor == 1) {
            return 8000000;
        }
        int baudrateX100 = (16383 & divisor) * 100;
        int frac = 49152 & divisor;
        // Selectors 0 and 2 both pass this test and use the 1/2, 1/4, 1/8 table; selector 3 uses
        // the odd eighths.
        if ((hispeed & 65533) == 0) {
            if (frac == 16384) {
                baudrateX100 += 50;
            } else if (frac == 32768) {
                baudrateX100 += 25;
            } else if (frac == 49152) {
                baudrateX100 += 12;
            }
        } else if (frac == 0) {
            baudrateX100 += 37;
        } else if (frac == 16384) {
            baudrateX100 += 62;
        } else if (frac == 32768) {
            baudrateX100 += 75;
        } else if (frac == 49152) {
            baudrateX100 += 87;
        }
        return 1200000000 / baudrateX100;
    }
}
