/*
 * Runs a Z80 one instruction at a time over memory and port accessors that a subclass supplies.
 * execute fetches an opcode, lets DD and FD prefixes put IX or IY into the shared field xy, then
 * decodes the x, y, z fields itself or hands CB and ED opcodes to their own decoders. Every path
 * adds to the shared T-state counter t, and that total is what execute returns. get8, put8, rp and
 * setRp read xy and ea, so addr must set ea before register index 6 is used. interrupt is called
 * between execute calls, and the afterEi flag set by EI keeps it from firing right after EI.
 */
package jp.gr.java_conf.ver0.z80;

/**
 * Zilog Z80 CPU. The machine that extends it supplies memory and I/O. Opcodes are decoded by
 * their bit fields: x = op >> 6, y = op >> 3 & 7, z = op & 7, p = y >> 1, q = y & 1. A DD or FD
 * prefix swaps HL for IX or IY, and (HL) for (IX+d) or (IY+d).
 */
public abstract class Z80 {

	/**
	 * A 16-bit register pair.
	 */
	public static class Register {
		/**
		 * Held within 0 to 0xffff by set; the CPU code also writes v directly, masking each result
		 * itself.
		 */
		int v;

		public void set(int value) {
			v = value & 0xffff;
		}

		public int get() {
			return v;
		}
	}

	/**
	 * Bit masks of F, the low byte of af.
	 */
	static final int S = 0x80, Z = 0x40, H = 0x10, PV = 0x04, N = 0x02, C = 0x01;

	public Register af = new Register(), bc = new Register(), de = new Register(), hl = new Register();
	public Register ix = new Register(), iy = new Register();
	public int pc, sp;
	/**
	 * af2, bc2, de2 and hl2 hold the alternate set that EX AF,AF' and EXX swap with af, bc, de and
	 * hl.
	 */
	protected int i, r, im, af2, bc2, de2, hl2;
	protected boolean iff1, iff2, halt;
	// Set by EI for one instruction, during which no interrupt is accepted.
	boolean afterEi;

	// HL, IX or IY for the instruction being run; the address of its (HL) or (IX+d) operand; the
	// T-states counted so far.
	private Register xy;
	private int ea, t;

	public abstract int read8(int address);

	public abstract void write8(int address, int value);

	public abstract int in(int port);

	public abstract void out(int port, int value);

	public int read16(int address) {
		// Little-endian: low byte at address, high byte at the next, with 0xffff wrapping to 0.
		return read8(address) | read8((address + 1) & 0xffff) << 8;
	}

	public void write16(int address, int value) {
		write8(address, value & 0xff);
		write8((address + 1) & 0xffff, value >> 8 & 0xff);
	}

	/**
	 * Registers 0, interrupts off, mode 0, not halted.
	 */
	public void reset() {
		af.v = bc.v = de.v = hl.v = ix.v = iy.v = pc = sp = 0;
		i = r = im = af2 = bc2 = de2 = hl2 = 0;
		iff1 = iff2 = halt = afterEi = false;
	}

	private int fetch8() {
		int v = read8(pc);
		pc = (pc + 1) & 0xffff;
		return v;
	}

	private int fetch16() {
		int v = read16(pc);
		pc = (pc + 2) & 0xffff;
		return v;
	}

	// An opcode fetch (M1 cycle): R counts them in its low 7 bits.
	private int fetchOp() {
		// Bit 7 of R is kept, so only LD R,A changes it; R = 0xff becomes 0x80, not 0x00.
		r = r & 0x80 | (r + 1) & 0x7f;
		return fetch8();
	}

	private void push(int v) {
		// sp is decremented first, so it points at the last word pushed; a push from sp 0 writes
		// at 0xfffe.
		sp = (sp - 2) & 0xffff;
		write16(sp, v);
	}

	private int pop() {
		int v = read16(sp);
		sp = (sp + 2) & 0xffff;
		return v;
	}

	private void setA(int v) {
		af.v = (v & 0xff) << 8 | af.v & 0xff;
	}

	private void setF(int v) {
		af.v = af.v & 0xff00 | v;
	}

	// S, Z and P/V (even parity) of an 8-bit value.
	private static int szp(int v) {
		// Example: 0x03 has two bits set, so P/V is set; 0 gives Z and P/V.
		return v & S | (v == 0 ? Z : 0) | ((Integer.bitCount(v) & 1) == 0 ? PV : 0);
	}

	// The address of the (HL) operand, or of (IX+d) with d fetched, which takes 8 more T-states.
	private int addr() {
		if (xy == hl)
			return hl.v;
		// With the prefix's 4, LD A,(IX+d) comes to 4 + 8 + 3 + 4 = 19.
		t += 8;
		// d is signed: 0xff addresses xy - 1.
		return (xy.v + (byte) fetch8()) & 0xffff;
	}

	// 8-bit register r: B C D E H L (HL) A; H and L are IXH and IXL under a prefix.
	private int get8(int r) {
		if (r == 6)
			return read8(ea);
		// Even indexes are high bytes (B, D, H), and so is 7, which is A in the high byte of af; r
		// = 5 reads L, or IXL while xy is ix.
		Register p = r < 2 ? bc : r < 4 ? de : r < 6 ? xy : af;
		return (r & 1) == 0 || r == 7 ? p.v >> 8 : p.v & 0xff;
	}

	private void put8(int r, int v) {
		if (r == 6) {
			write8(ea, v);
			return;
		}
		Register p = r < 2 ? bc : r < 4 ? de : r < 6 ? xy : af;
		p.v = (r & 1) == 0 || r == 7 ? p.v & 0xff | v << 8 : p.v & 0xff00 | v;
	}

	// Register pair p: BC DE HL SP, or AF for p = 3 where af is true (PUSH and POP).
	private int rp(int p, boolean af) {
		// Index 3 is SP for loads and arithmetic, and AF only for PUSH and POP, which pass af
		// true.
		return p == 0 ? bc.v : p == 1 ? de.v : p == 2 ? xy.v : af ? this.af.v : sp;
	}

	private void setRp(int p, int v, boolean af) {
		v &= 0xffff;
		if (p == 0)
			bc.v = v;
		else if (p == 1)
			de.v = v;
		else if (p == 2)
			xy.v = v;
		else if (af)
			this.af.v = v;
		else
			sp = v;
	}

	// Condition y: NZ Z NC C PO PE P M.
	private boolean cond(int y) {
		int m = y < 2 ? Z : y < 4 ? C : y < 6 ? PV : S;
		// m picks the flag, and an even y wants it clear: y = 3 (C) holds when C is set, y = 4
		// (PO) when P/V is clear.
		return ((af.v & m) != 0) == ((y & 1) != 0);
	}

	// The eight operations ADD ADC SUB SBC AND XOR OR CP on A and v.
	private void alu(int op, int v) {
		// c is the incoming carry, used only by ADC (1) and SBC (3).
		int a = af.v >> 8, c = (op == 1 || op == 3) ? af.v & C : 0, res, f;
		if (op < 2) {
			res = a + v + c;
			// Carry is bit 8 of the sum, H the carry into bit 4 (bit 4 of a ^ v ^ res), and
			// overflow (same-sign operands, other-sign result) moves from bit 7 to bit 2. Example:
			// 0x7f + 1 = 0x80 gives H, P/V and S, so F = 0x94.
			f = res >> 8 | (a ^ v ^ res) & H | ((a ^ ~v) & (a ^ res) & 0x80) >> 5;
		} else if (op < 4 || op == 7) {
			res = a - v - c;
			// A borrow makes res negative, so every bit from 8 up is set and gives C; overflow
			// needs operands of different sign. Example: CP 6 with A = 5 gives -1, so S H N C: F =
			// 0x93, and A stays 5.
			f = N | res >> 8 & C | (a ^ v ^ res) & H | ((a ^ v) & (a ^ res) & 0x80) >> 5;
		} else {
			res = op == 4 ? a & v : op == 5 ? a ^ v : a | v;
			// AND sets H, all three logical ops clear C, and P/V is parity.
			f = (op == 4 ? H : 0) | szp(res) & PV;
		}
		res &= 0xff;
		setF(f | res & S | (res == 0 ? Z : 0));
		// CP (7) sets only the flags.
		if (op != 7)
			setA(res);
	}

	// The CB rotates and shifts RLC RRC RL RR SLA SRA SLL SRL; sets S Z P/V and C.
	private int rot(int op, int v) {
		// c is the bit shifted out and in the bit shifted in: the old carry for RL and RR, c
		// itself for RLC and RRC, 1 for SLL and 0 for SLA and SRL; SRA keeps bit 7 instead.
		int c = (op & 1) == 0 ? v >> 7 : v & 1, in = op == 2 || op == 3 ? af.v & C : op < 2 ? c : op == 6 ? 1 : 0;
		if ((op & 1) == 0)
			v = v << 1 | in;
		else
			v = v >> 1 | (op == 5 ? v & 0x80 : in << 7);
		v &= 0xff;
		// H and N are cleared. Example: RLC of 0x81 gives 0x03 with C from old bit 7 and P/V from
		// even parity, so F = 0x05.
		setF(szp(v) | c);
		return v;
	}

	// ADD HL,rr (adc false, sub false), ADC HL,rr and SBC HL,rr; returns the result.
	private int add16(int a, int v, boolean adc, boolean sub) {
		int c = adc || sub ? af.v & C : 0, res = sub ? a - v - c : a + v + c, f;
		// C is bit 16 of the result, and H is the carry into bit 12, shifted down to bit 4.
		// Example: 0x8000 + 0x8000 = 0x10000 gives C and a result of 0.
		f = res >> 16 & C | (a ^ v ^ res) >> 8 & H;
		res &= 0xffff;
		// ADD keeps S, Z and P/V; ADC and SBC set them from the 16-bit result, with overflow moved
		// from bit 15 to bit 2.
		if (!adc && !sub)
			setF(af.v & (S | Z | PV) | f);
		else
			setF(f | (sub ? N : 0) | res >> 8 & S | (res == 0 ? Z : 0)
					| ((sub ? a ^ v : a ^ ~v) & (a ^ res) & 0x8000) >> 13);
		return res;
	}

	/**
	 * Accepts a maskable interrupt when IFF1 is set and the last instruction was not EI. Returns
	 * its T-states, or 0 when it is not accepted. Modes 0 and 1 go to 0x38; mode 2 reads its vector
	 * at (I << 8) | 0xff.
	 */
	public int interrupt() {
		if (!iff1 || afterEi)
			return 0;
		// Clearing halt lets execute resume from the pushed pc, which already points past HALT.
		halt = iff1 = iff2 = false;
		// The acknowledge counts as an opcode fetch for R, as in fetchOp.
		r = r & 0x80 | (r + 1) & 0x7f;
		push(pc);
		if (im == 2) {
			// Example: I = 2 reads the vector from 0x2ff and 0x300.
			pc = read16(i << 8 | 0xff);
			return 19;
		}
		pc = 0x38;
		return 13;
	}

	/**
	 * Executes one instruction and returns its T-states. While halted it returns 4 and stays put.
	 */
	public int execute() {
		// afterEi is cleared on every call, so an EI blocks interrupt only until the next execute,
		// even while halted.
		afterEi = false;
		if (halt)
			return 4;
		int op = fetchOp(), v;
		xy = hl;
		t = 0;
		// Each prefix costs 4 T-states and the last one wins, so DD FD 21 loads IY.
		while (op == 0xdd || op == 0xfd) {
			xy = op == 0xdd ? ix : iy;
			op = fetchOp();
			t += 4;
		}
		if (op == 0xcb) {
			executeCB();
			return t;
		}
		if (op == 0xed) {
			// ED opcodes ignore a DD or FD prefix and use HL itself.
			xy = hl;
			executeED();
			return t;
		}
		// x 1 is LD r,r', x 2 the ALU on a register, and x 0 and 3 the rest.
		int x = op >> 6, y = op >> 3 & 7, z = op & 7, p = y >> 1, q = y & 1;
		if (x == 1) {
			if (op == 0x76) {
				// pc already points past HALT, so execution resumes at the next instruction.
				halt = true;
			} else if (y == 6 || z == 6) {
				// LD r,(IX+d) and LD (IX+d),r use H and L themselves.
				ea = addr();
				// (IX+d) is already resolved into ea, so only now is it safe to reset xy.
				xy = hl;
				put8(y, get8(z));
				// 4 + 3 = 7 for (HL); addr has added 8 for (IX+d).
				t += 3;
			} else {
				put8(y, get8(z));
			}
			return t + 4;
		}
		if (x == 2) {
			if (z == 6) {
				ea = addr();
				t += 3;
			}
			alu(y, get8(z));
			return t + 4;
		}
		if (x == 0) {
			switch (z) {
			case 0:
				if (y == 0) {
					// NOP
				} else if (y == 1) {
					v = af.v;
					af.v = af2;
					af2 = v;
				} else {
					// d is fetched before any test, so pc passes it whether or not the jump is
					// taken. y = 3 is JR and always jumps; y 4 to 7 test NZ, Z, NC and C.
					v = (byte) fetch8();
					if (y == 2) {
						// DJNZ decrements B alone: B = 0 wraps to 0xff and C is untouched.
						bc.v = (bc.v - 0x100) & 0xffff;
						if (bc.v >> 8 == 0)
							return t + 8;
					} else if (y > 3 && !cond(y - 4)) {
						return t + 7;
					}
					// d is relative to the next instruction: 10 FD ending at 0x106 goes to 0x103.
					pc = (pc + v) & 0xffff;
					return t + (y == 2 ? 13 : 12);
				}
				return t + 4;
			case 1:
				if (q == 0) {
					setRp(p, fetch16(), false);
					return t + 10;
				}
				// rp(2) is xy itself, so ADD IX,IX doubles IX.
				xy.v = add16(xy.v, rp(p, false), false, false);
				return t + 11;
			case 2:
				if (y < 4) {
					// y 0 and 1 use BC, and y 2 and 3 use DE.
					v = y < 2 ? bc.v : de.v;
					if (q == 0)
						write8(v, af.v >> 8);
					else
						setA(read8(v));
					return t + 7;
				}
				v = fetch16();
				if (y == 4)
					write16(v, xy.v);
				else if (y == 5)
					xy.v = read16(v);
				else if (y == 6)
					write8(v, af.v >> 8);
				else
					setA(read8(v));
				return t + (y < 6 ? 16 : 13);
			case 3:
				// setRp masks, so DEC of 0 gives 0xffff; no flags change.
				setRp(p, rp(p, false) + (q == 0 ? 1 : -1), false);
				return t + 6;
			case 4:
			case 5:
				if (y == 6) {
					ea = addr();
					// 4 + 7 = 11 for INC (HL); for (IX+d), addr's 8 and the prefix's 4 bring it to
					// 23.
					t += 7;
				}
				v = (get8(y) + (z == 4 ? 1 : -1)) & 0xff;
				put8(y, v);
				// INC keeps C, sets H when the low nibble wraps to 0, and sets P/V when 0x7f
				// becomes 0x80; DEC mirrors this with N, 0xf and 0x7f.
				if (z == 4)
					setF(af.v & C | v & S | (v == 0 ? Z : 0) | ((v & 0xf) == 0 ? H : 0) | (v == 0x80 ? PV : 0));
				else
					setF(af.v & C | N | v & S | (v == 0 ? Z : 0) | ((v & 0xf) == 0xf ? H : 0) | (v == 0x7f ? PV : 0));
				return t + 4;
			case 6:
				if (y == 6) {
					ea = addr();
					// Prefix 4 + addr 8 + 7 gives 19 for LD (IX+d),n.
					t += xy == hl ? 3 : 0;
				}
				put8(y, fetch8());
				return t + 7;
			default:
				int a = af.v >> 8, f = af.v & 0xff;
				if (y < 4) {
					// RLCA RRCA RLA RRA: as the CB rotates, but S Z P/V stay.
					setA(rot(y, a));
					// f was read before rot, but af.v & C is read after it, so the carry is the
					// new one.
					setF(f & (S | Z | PV) | af.v & C);
				} else if (y == 4) {
					// DAA
					int c = f & C, d = (f & H) != 0 || (a & 0xf) > 9 ? 6 : 0;
					// d is the correction: 6 for the low digit when H is set or the digit is over
					// 9, and 0x60 when C is set or A is over 0x99, which also sets C.
					if (c != 0 || a > 0x99) {
						d |= 0x60;
						c = C;
					}
					// After an add, H is set when the low digit was over 9; after a subtract, when
					// H was set and the digit is below 6. Example: 0x15 + 0x27 = 0x3c gives d = 6
					// and A = 0x42, with H and P/V set: F = 0x14.
					boolean h = (f & N) != 0 ? (f & H) != 0 && (a & 0xf) < 6 : (a & 0xf) > 9;
					a = ((f & N) != 0 ? a - d : a + d) & 0xff;
					setA(a);
					setF(szp(a) | c | f & N | (h ? H : 0));
				} else if (y == 5) {
					// setA masks the complement to 8 bits.
					setA(~a);
					setF(f | H | N);
				} else if (y == 6) {
					// SCF sets C and clears H and N.
					setF(f & (S | Z | PV) | C);
				} else {
					// CCF moves the old C into H and inverts C.
					setF(f & (S | Z | PV) | ((f & C) != 0 ? H : C));
				}
				return t + 4;
			}
		}
		switch (z) {
		case 0:
			if (!cond(y))
				return t + 5;
			// A taken RET cc costs 11; one not taken costs 5.
			pc = pop();
			return t + 11;
		case 1:
			if (q == 0) {
				// POP AF: rp index 3 means AF here.
				setRp(p, pop(), true);
				return t + 10;
			}
			if (p == 0) {
				pc = pop();
				return t + 10;
			} else if (p == 1) {
				// EXX swaps BC, DE and HL with their shadows even under a prefix.
				v = bc.v;
				bc.v = bc2;
				bc2 = v;
				v = de.v;
				de.v = de2;
				de2 = v;
				v = hl.v;
				hl.v = hl2;
				hl2 = v;
			} else if (p == 2) {
				// JP (HL) jumps to the register's value; it does not read memory.
				pc = xy.v;
			} else {
				sp = xy.v;
				return t + 6;
			}
			return t + 4;
		case 2:
			v = fetch16();
			if (cond(y))
				pc = v;
			// JP cc costs 10 either way.
			return t + 10;
		case 3:
			if (y == 0) {
				pc = fetch16();
				return t + 10;
			} else if (y == 2) {
				out(fetch8(), af.v >> 8);
				return t + 11;
			} else if (y == 3) {
				setA(in(fetch8()));
				return t + 11;
			} else if (y == 4) {
				v = read16(sp);
				// The stack word and xy swap, and sp is unchanged.
				write16(sp, xy.v);
				xy.v = v;
				return t + 19;
			} else if (y == 5) {
				v = de.v;
				// EX DE,HL uses hl, not xy.
				de.v = hl.v;
				hl.v = v;
			} else {
				// y 6 is DI and y 7 is EI; only EI sets afterEi. y = 1, the CB prefix, never gets
				// here.
				iff1 = iff2 = afterEi = y == 7;
			}
			return t + 4;
		case 4:
			v = fetch16();
			// CALL cc fetches the address either way, but only a taken call pushes.
			if (!cond(y))
				return t + 10;
			push(pc);
			pc = v;
			return t + 17;
		case 5:
			if (q == 0) {
				// PUSH AF uses rp index 3.
				push(rp(p, true));
				return t + 11;
			}
			// q 1 with p 0 is CALL nn; p 1 to 3 are the DD, ED and FD prefixes, decoded earlier.
			v = fetch16();
			push(pc);
			pc = v;
			return t + 17;
		case 6:
			alu(y, fetch8());
			return t + 7;
		default:
			push(pc);
			// RST y jumps to y × 8, so y = 7 goes to 0x38.
			pc = y << 3;
			return t + 11;
		}
	}

	// CB: rotates and shifts, BIT, RES, SET. Under a prefix the operand is (IX+d), d coming
	// before the opcode.
	private void executeCB() {
		int op, r;
		// Under a prefix the operand is always memory, and d and the opcode are read with fetch8,
		// so R does not count them.
		if (xy != hl) {
			ea = (xy.v + (byte) fetch8()) & 0xffff;
			op = fetch8();
			r = 6;
			t += 4;
		} else {
			op = fetchOp();
			r = op & 7;
			ea = hl.v;
		}
		// v is read for SET and RES too, which write it back changed.
		int x = op >> 6, y = op >> 3 & 7, v = get8(r);
		// BIT sets Z and P/V when the bit is clear, and S only when bit 7 is tested and set; H is
		// set and C kept. BIT 5 of 0x10 gives F = 0x54.
		if (x == 0)
			put8(r, rot(y, v));
		else if (x == 1)
			setF(af.v & C | H | szp(v & 1 << y));
		else
			put8(r, x == 2 ? v & ~(1 << y) : v | 1 << y);
		// Register 8, BIT (HL) 12, others on (HL) 15; a prefix adds 4 + 4, so BIT n,(IX+d) is 20
		// and SET n,(IX+d) is 23.
		t += r != 6 ? 8 : x == 1 ? 12 : 15;
	}

	// ED: 16-bit ADC/SBC and loads, IN/OUT (C), NEG, RETN/RETI, IM, I and R, RRD/RLD and the block
	// instructions. Any other ED opcode does nothing.
	private void executeED() {
		// ED counts as a second opcode fetch for R.
		int op = fetchOp(), x = op >> 6, y = op >> 3 & 7, z = op & 7, p = y >> 1, q = y & 1, v;
		int a = af.v >> 8, f = af.v & 0xff;
		// The 8 covers ED and the opcode; each case adds the rest, and NEG stays at 8.
		t += 8;
		if (x == 1) {
			switch (z) {
			case 0:
				// The port is C alone, the low byte of BC.
				v = in(bc.v & 0xff);
				setF(f & C | szp(v));
				// y 6 sets the flags only.
				if (y != 6)
					put8(y, v);
				t += 4;
				break;
			case 1:
				// y 6 outputs 0.
				out(bc.v & 0xff, y == 6 ? 0 : get8(y));
				t += 4;
				break;
			case 2:
				// q 0 is SBC and q 1 ADC, both using the carry.
				hl.v = add16(hl.v, rp(p, false), q == 1, q == 0);
				t += 7;
				break;
			case 3:
				v = fetch16();
				if (q == 0)
					write16(v, rp(p, false));
				else
					setRp(p, read16(v), false);
				t += 12;
				break;
			case 4:
				setA(0);
				// A is zeroed first, so SUB computes 0 - A with all its flags; A = 1 gives 0xff
				// with S H N C.
				alu(2, a);
				break;
			case 5:
				pc = pop();
				// RETN and RETI both restore iff1 from iff2.
				iff1 = iff2;
				t += 6;
				break;
			case 6:
				// y & 3 of 0 or 1 selects mode 0, 2 mode 1 and 3 mode 2, so ED 56 is IM 1 and ED
				// 5E is IM 2.
				im = (y & 3) < 2 ? 0 : (y & 3) - 1;
				break;
			default:
				// LD I,A and the other three loads take 9, RRD and RLD 18, and y 6 and 7 do
				// nothing for 8.
				t += y < 4 ? 1 : y < 6 ? 10 : 0;
				if (y == 0) {
					i = a;
				} else if (y == 1) {
					r = a;
				} else if (y < 4) {
					a = y == 2 ? i : r;
					setA(a);
					// P/V shows iff2.
					setF(f & C | a & S | (a == 0 ? Z : 0) | (iff2 ? PV : 0));
				} else if (y < 6) {
					// RRD and RLD turn the three nibbles of A's low half and (HL).
					v = read8(hl.v);
					// RRD (y 4) moves A's low nibble to (HL)'s high, (HL)'s high to its low, and
					// (HL)'s low to A; RLD turns the other way.
					write8(hl.v, y == 4 ? (a << 4 | v >> 4) & 0xff : (v << 4 | a & 0xf) & 0xff);
					a = a & 0xf0 | (y == 4 ? v & 0xf : v >> 4);
					setA(a);
					setF(f & C | szp(a));
				}
			}
		} else if (x == 2 && y >= 4 && z < 4) {
			// LDI LDD LDIR LDDR, CPI..., INI..., OUTI...: y 4 increments, 5 decrements, 6 and 7
			// repeat.
			int d = (y & 1) == 0 ? 1 : -1;
			boolean again;
			// z 0 is LDx, 1 CPx, 2 INx and 3 OUTx.
			if (z == 0) {
				write8(de.v, read8(hl.v));
				de.v = (de.v + d) & 0xffff;
				bc.v = (bc.v - 1) & 0xffff;
				// S, Z and C are kept, H and N cleared, and P/V says BC has not reached 0.
				setF(f & (S | Z | C) | (bc.v != 0 ? PV : 0));
				again = bc.v != 0;
			} else if (z == 1) {
				v = read8(hl.v);
				int res = (a - v) & 0xff;
				bc.v = (bc.v - 1) & 0xffff;
				setF(f & C | N | res & S | (res == 0 ? Z : 0) | (a ^ v ^ res) & H | (bc.v != 0 ? PV : 0));
				// CPIR stops on a match or when BC reaches 0; C is kept.
				again = bc.v != 0 && res != 0;
			} else {
				// IN and OUT count with B, decremented before port C is used.
				bc.v = (bc.v - 0x100) & 0xffff;
				if (z == 2)
					write8(hl.v, in(bc.v & 0xff));
				else
					out(bc.v & 0xff, read8(hl.v));
				setF(f & C | N | (bc.v >> 8 == 0 ? Z : 0));
				again = bc.v >> 8 != 0;
			}
			hl.v = (hl.v + d) & 0xffff;
			t += 8;
			if (y >= 6 && again) {
				// Moving pc back to ED makes the next execute repeat the instruction, so
				// interrupts can come between passes. LDIR with BC = 3 takes 21 + 21 + 16; BC = 0
				// on entry wraps to 0xffff and copies 65536 bytes.
				pc = (pc - 2) & 0xffff;
				t += 5;
			}
		}
	}
}
