; Demo for every MACHINE: draws a ramp on dot rows 8-15, then shows the state of key lines 0-9,
; SHIFT and ON as dot columns 0-11 of rows 0-7, and sounds the buzzer while a matrix key is down.
; pasmo --hex demo.asm demo.hex; pasmo demo.asm demo.bin
	org 0100h
	ld bc,1		; column 0, page 1
fill:	ld a,b
	call put
	inc b
	bit 6,b
	jr z,fill
loop:	ld bc,0		; column 0, page 0
	ld hl,1		; strobe: l for port 11h, h for port 12h
	ld e,b
scan:	ld a,l
	out (11h),a
	ld a,h
	out (12h),a
	in a,(10h)
	ld d,a
	or e
	ld e,a
	ld a,d
	call put
	inc b
	add hl,hl
	ld a,b
	cp 10
	jr nz,scan
	in a,(13h)
	call put
	inc b
	in a,(1fh)
	call put
	ld a,e
	or a
	jr z,loop
	in a,(18h)
	xor 80h
	out (18h),a
	jr loop
; writes a at column b, page c: PC-G850 on ports 40h-41h, the others on 54h-56h and 58h-5ah
put:	push af
	ld a,c
	or 0b0h
	out (40h),a
	or 8
	out (54h),a
	out (58h),a
	ld a,b
	and 0fh
	out (40h),a
	ld a,b
	rrca
	rrca
	rrca
	rrca
	and 0fh
	or 10h
	out (40h),a
	ld a,b
	or 40h
	out (54h),a
	out (58h),a
	pop af
	out (41h),a
	out (56h),a
	out (5ah),a
	ret
