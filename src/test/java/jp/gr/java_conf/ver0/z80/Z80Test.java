/*
 * Checks flags, results and T-state counts by running short programs on a PC-G850 emulator. run
 * writes the bytes at 0x100 and executes a fixed number of instructions. steps continues from
 * where the last run stopped, so asserts after it see state built by the earlier run.
 */
package jp.gr.java_conf.ver0.z80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jp.gr.java_conf.ver0.z80.g800.G800Emulator;

/**
 * The CPU, on the machine it runs in. Each program is given as its bytes in hex, assembled from
 * the source in the comment beside it.
 */
public class Z80Test {

	private G800Emulator z80;

	// Places the program at 0x100, runs that many instructions from there and returns their
	// T-states.
	private int run(String program, int steps) {
		// The tests call execute directly, so the clock, fps and grey-level settings play no part.
		z80 = new G800Emulator(2, 9000000, 30, 2);
		z80.reset();
		// The first push lands at 0x7ffe.
		z80.sp = 0x8000;
		z80.pc = 0x100;
		for (int i = 0; i < program.length() / 2; i++)
			z80.write8(0x100 + i, Integer.parseInt(program.substring(2 * i, 2 * i + 2), 16));
		return steps(steps);
	}

	private int steps(int steps) {
		int t = 0;
		for (int i = 0; i < steps; i++)
			t += z80.execute();
		return t;
	}

	private void assertAf(int af, String program, int steps) {
		run(program, steps);
		assertEquals(program, af, z80.af.get());
	}

	@Test
	public void aluSetsOverflowHalfCarryAndCarry() {
		// 0x7f + 1 overflows, giving S, H and P/V: F = 0x94.
		assertAf(0x8094, "3E7FC601", 2); // ld a,7fh; add a,1
		assertAf(0x1010, "373E0FCE00", 3); // scf; ld a,0fh; adc a,0
		assertAf(0x7F16, "3E80D601", 2); // ld a,80h; sub 1
		assertAf(0xFF93, "373E00DE00", 3); // scf; ld a,0; sbc a,0
		assertAf(0x0593, "3E05FE06", 2); // ld a,5; cp 6
		assertAf(0x0314, "3E0FE6F3", 2); // ld a,0fh; and 0f3h
		assertAf(0xFC84, "3E0FEEF3", 2); // ld a,0fh; xor 0f3h
		assertAf(0x0044, "3E00F600", 2); // ld a,0; or 0
		// INC keeps the carry from SCF: 0x80 | 0x10 | 0x04 | 0x01.
		assertAf(0x8095, "373E7F3C", 3); // scf; ld a,7fh; inc a
		assertAf(0x7F16, "3E803D", 2); // ld a,80h; dec a
	}

	@Test
	public void daaAfterAddAndSubtract() {
		assertAf(0x4214, "3E15C62727", 3); // ld a,15h; add a,27h; daa
		assertAf(0x2706, "3E42D61527", 3); // ld a,42h; sub 15h; daa
		// 0x99 + 1 = 0x9a, and DAA adds 0x66 to give 0x00 with Z, H, P/V and C: F = 0x55.
		assertAf(0x0055, "3E99C60127", 3); // ld a,99h; add a,1; daa
	}

	@Test
	public void addAdcSbcHl() {
		// ld hl,8000h; ld bc,8000h; add hl,bc
		assertEquals(31, run("21008001008009", 3));
		assertEquals(0, z80.hl.get());
		assertEquals(0x01, z80.af.get());
		// ld hl,7fffh; ld bc,0; scf; adc hl,bc
		run("21FF7F01000037ED4A", 4);
		assertEquals(0x8000, z80.hl.get());
		// 0x7fff + 0 + 1 = 0x8000, giving S, H and overflow: F = 0x94.
		assertEquals(0x94, z80.af.get());
		// ld hl,1234h; ld de,1234h; or a; sbc hl,de
		run("213412113412B7ED52", 4);
		assertEquals(0, z80.hl.get());
		assertEquals(0x42, z80.af.get());
	}

	@Test
	public void cbRotatesShiftsAndBits() {
		run("0681CB00", 2); // ld b,81h; rlc b
		assertEquals(0x0305, z80.bc.get() & 0xff00 | z80.af.get());
		run("0681CB28", 2); // ld b,81h; sra b
		assertEquals(0xC085, z80.bc.get() & 0xff00 | z80.af.get());
		run("0681CB38", 2); // ld b,81h; srl b
		assertEquals(0x4001, z80.bc.get() & 0xff00 | z80.af.get());
		run("370680CB10", 3); // scf; ld b,80h; rl b
		assertEquals(0x0101, z80.bc.get() & 0xff00 | z80.af.get());
		run("0610CB68", 2); // ld b,10h; bit 5,b
		assertEquals(0x54, z80.af.get());
		// ld ix,200h; ld (ix+1),81h; set 1,(ix+1); res 7,(ix+1); bit 1,(ix+1)
		assertEquals(99, run("DD210002DD360181DDCB01CEDDCB01BEDDCB014EDDCB0106DD6601", 5));
		assertEquals(0x10, z80.af.get());
		// rlc (ix+1); ld h,(ix+1)
		assertEquals(42, steps(2));
		assertEquals(0x06, z80.read8(0x201));
		assertEquals(0x04, z80.af.get());
		assertEquals(0x0600, z80.hl.get());
		assertEquals(0x0200, z80.ix.get());
	}

	@Test
	public void ldirAndCpir() {
		// ld hl,100h; ld de,300h; ld bc,3; ldir
		assertEquals(88, run("210001110003010300EDB0", 6));
		assertEquals(0x01, z80.read8(0x302));
		assertEquals(0x0103, z80.hl.get());
		assertEquals(0x0303, z80.de.get());
		assertEquals(0, z80.bc.get());
		assertEquals(0, z80.af.get() & 0x04);
		// ld hl,100h; ld bc,10h; ld a,1; cpir: found at 102h, bc left
		assertEquals(85, run("2100010110003E01EDB1", 6));
		assertEquals(0x0103, z80.hl.get());
		assertEquals(0x0D, z80.bc.get());
		assertEquals(0x46, z80.af.get() & 0x46);
		// ld hl,100h; ld bc,2; ld a,77h; cpir: not found
		run("2100010102003E77EDB1", 5);
		assertEquals(0, z80.bc.get());
		// BC runs out without a match, so only N is set among Z, N and P/V.
		assertEquals(0x02, z80.af.get() & 0x46);
	}

	@Test
	public void exchangesAndStack() {
		// ld de,12d7h; ex de,hl; push hl; pop af; ex af,af'; ld a,34h; ex af,af'; ld bc,5678h;
		// push bc; ex (sp),hl; ld bc,1111h; exx; ld bc,2222h; exx
		run("11D712EBE5F1083E3408017856C5E3011111D9012222D9", 14);
		assertEquals(0x12D7, z80.af.get());
		assertEquals(0, z80.de.get());
		assertEquals(0x5678, z80.hl.get());
		assertEquals(0x12D7, z80.read16(z80.sp));
		assertEquals(0x7ffe, z80.sp);
		assertEquals(0x1111, z80.bc.get());
	}

	@Test
	public void conditionalCallsReturnsAndJumps() {
		// xor a; call nz,108h; call z,108h; halt; 108h: inc a; ret z; inc a; ret
		assertEquals(58, run("AFC40801CC0801763CC83CC9", 8));
		assertEquals(0x02, z80.af.get() >> 8);
		assertEquals(0x8000, z80.sp);
		// Halted: 4 T-states, and pc stays just past HALT.
		assertEquals(4, z80.execute());
		assertEquals(0x108, z80.pc);
		// ld b,3; ld a,0; up: inc a; djnz up; down: dec a; cp 1; jr nz,down
		assertEquals(101, run("06033E003C10FD3DFE0120FB", 14));
		assertEquals(0x0100, z80.af.get() & 0xff00 | z80.bc.get() >> 8);
		assertEquals(0x10C, z80.pc);
	}

	@Test
	public void inOutThroughCAndRefreshCount() {
		// ld c,18h; ld a,80h; out (c),a; in b,(c)
		assertEquals(38, run("0E183E80ED79ED40ED5F", 4));
		assertEquals(0x8018, z80.bc.get());
		assertEquals(0x80, z80.af.get() & 0xff);
		// ld a,r: eight opcode fetches so far
		assertEquals(9, steps(1));
		assertEquals(8, z80.af.get() >> 8);
	}

	@Test
	public void interruptsInMode1And2() {
		// im 1; ei; halt
		run("ED56FB76", 2);
		// No interrupt is accepted just after EI.
		assertEquals(0, z80.interrupt());
		// HALT, then one idle step, which clears afterEi.
		steps(2);
		assertEquals(0x104, z80.pc);
		assertEquals(13, z80.interrupt());
		assertEquals(0x38, z80.pc);
		assertEquals(0x104, z80.read16(z80.sp));
		// Accepting the first interrupt cleared iff1.
		assertEquals(0, z80.interrupt());
		// ld a,2; ld i,a; im 2; ei; nop
		run("3E02ED47ED5EFB00", 4);
		z80.write16(0x2ff, 0x1234);
		// EI was the last instruction run.
		assertEquals(0, z80.interrupt());
		steps(1);
		assertEquals(19, z80.interrupt());
		assertEquals(0x1234, z80.pc);
		// The zeroed RAM at the vector runs as NOP.
		assertTrue(z80.execute() > 0);
	}
}
