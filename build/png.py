# usage: png.py out.png size RRGGBB shape(circle|rect|ring)
import sys, zlib, struct
out, size, col, shape = sys.argv[1], int(sys.argv[2]), sys.argv[3], sys.argv[4]
r,g,b = int(col[0:2],16), int(col[2:4],16), int(col[4:6],16)
rows=[]
c=(size-1)/2
for y in range(size):
    row=bytearray([0])
    for x in range(size):
        d=((x-c)**2+(y-c)**2)**0.5
        inside = shape=='rect' or (shape=='circle' and d<=size/2) or (shape=='ring' and size/2-size/6<=d<=size/2)
        row += bytes([r,g,b,255]) if inside else bytes([0,0,0,0])
    rows.append(bytes(row))
raw=b''.join(rows)
def chunk(t,d): return struct.pack('>I',len(d))+t+d+struct.pack('>I',zlib.crc32(t+d)&0xffffffff)
png=b'\x89PNG\r\n\x1a\n'+chunk(b'IHDR',struct.pack('>IIBBBBB',size,size,8,6,0,0,0))+chunk(b'IDAT',zlib.compress(raw,9))+chunk(b'IEND',b'')
open(out,'wb').write(png)
