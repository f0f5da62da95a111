import controlP5.Bang;
import controlP5.Button;
import controlP5.ControlEvent;
import controlP5.ControlP5;
import controlP5.ListBox;
import controlP5.Textlabel;

import ddf.minim.AudioPlayer;
import ddf.minim.Minim;
import ddf.minim.analysis.FFT;

import java.io.File;

import processing.core.PApplet;
import processing.serial.Serial;

////////////////////
// module trikplay
////////////////////

public class trikplay extends PApplet {

// usb

Serial usbport;				// the serial port
boolean usb_connectedP = false;		// is device connected?

// lighting effects

boolean effectP = true;
boolean playP = false;

// device selection

int ncom;				// number of com devices
int usbdevi;				// selected com

// frame

int fl;	
byte fcmd[] = new byte[5];		// no data command
byte fdat[] = new byte[69];		// frame with data
byte [] frame;				// command frame
int [] rgbd;				// rgb pixels to be sent (each int)

// receive

int ucmd;
int udlen;
byte usbrbuf[] = new byte[65];
int devlights;
int Nlights;

byte []  dconf = new byte[64];		// device configuration

//

int C_BLACK = color(0,0,0);
int C_RED = color(255,0,0);
int C_GREEN = color(0,255,0);
int C_BLUE = color(0,0,255);
int C_YELLOW = color(230,255,0);
int C_ORANGE = color(255,200,0);
int C_PINK = color(255,100,100);


int WLEN = 256*3;			// 768
int wheel[] = new int[WLEN];

//

Textlabel Tnlights;			// light count label

/**
 * Triangle ramp over the 768-entry wheel: rises 0..255, falls 255..0, then stays 0 for the last
 * third.
 */
public int wheel_std(int idx) {			// scalar
  if (idx<256) return(idx);
  if (idx<2*256) return(2*256-1-idx);
  return(0);
}

public void init_wheel() {		// scalar
  for (int idx=0; idx<WLEN; idx++) {
    int color;
    // The three channels are the same ramp shifted by a third of the wheel, giving a continuous
    // hue cycle; index 0 is pure red.
    color = color( wheel_std((idx+256) % WLEN),
                   wheel_std(idx) ,
                   wheel_std((idx+512) % WLEN) );
    wheel[idx] = color;
  }
}

/**
 * Scales each 8-bit channel of a packed colour by factor; factors above 1 are clamped by color().
 */
public int dim(int col, float factor) {
  return( color(
    ((col>>16) & 0xFF) * factor ,
    ((col>> 8) & 0xFF) * factor ,
    PApplet.parseInt(((col>> 0) & 0xFF) * factor) ) );
}

// SETUP ////////////////////////////////| SETUP

public void setup() {
  size(600,400,JAVA2D);
  frameRate(15);
  colorMode( RGB , 255.0f );

  background(C_BLACK);
  
  gui_init();
  init_wheel();  
  
  Tnlights = controlP5.addTextlabel("tlights","",250,50);
}

public void usbapp_findcom() {
  // find the com
  ncom = Serial.list().length;
  for(int i=0; i<ncom; i++) Cdev.addItem(Serial.list()[i], i);
}

public void usbapp_open() {
  println("usbapp_open");
  if (usbport!=null) usbport.stop();		// a reconnect releases the old port first
  usbport = new Serial(this, Serial.list()[usbdevi]); 

  usbapp_cmd(0xF0);				// request status
  println("wrote, waiting");
  usbapp_getreply();
  println("gotreply "+ucmd);

  if (ucmd==0xF1) {				// reply status
    if (usbrbuf[0]!=0x33) return;		// '3'
    if (usbrbuf[1]!=0x57) return;		// 'W'
    int variant = 0;				// 0: unknown
    if ((usbrbuf[2]==0x54) &&			// 'T'
        (usbrbuf[3]==0x4C) &&			// 'L'
        (usbrbuf[4]==0x4D) &&			// 'M'
        (usbrbuf[5]==0x43) ) variant = 1;	// 'C' TLMC 1
    if ((usbrbuf[2]==0x54) &&			// 'T'
        (usbrbuf[3]==0x4C) &&			// 'L'
        (usbrbuf[4]==0x4D) &&			// 'M'
        (usbrbuf[5]==0x32) ) variant = 2;	// '2' TLM_2	
    if (variant==0) return;

    // number of lights (unsigned bytes)

    if (variant==1) devlights = usbrbuf[8] & 0xFF;
    // Variant 2 reports the count big-endian in bytes 8 and 9, unlike the little-endian length in
    // the frame header.
    if (variant==2) devlights = ((usbrbuf[8] & 0xFF)<<8)+(usbrbuf[9] & 0xFF);
    Tnlights.setValue("Lights: "+devlights);
    println("lights "+devlights);

    usb_connectedP = true;
  }

  // Also runs when the reply is not a status reply, so devlights keeps its previous value (0 on
  // first connect) and the buffers are sized from that.
  set_numlights();
  audio_init();

}

public void set_numlights() {

  // Frame layout: start, label, two length bytes, flags, 3 bytes per light, stop, giving
  // 3*devlights+6; 10 lights gives 36 bytes.
  frame = new byte[3*devlights+6];
  rgbd = new int[devlights];

  Nlights = devlights;

}

public int usbapp_getreply() {

// loop start

int state = 0;
int dat;
int len = 0;

  while (true) {

    while (usbport.available()<1) delay(1);	// * wait * assumes complete msg

    dat = usbport.read();			// get it

    switch (state) {				// get a frame
      case 0:					// start
        if (dat==0x7E) state++; 
        break;
      case 1:					// command
        ucmd = dat;
        state++;
        break;
      case 2:					// len.lo
        len = dat;
        state++;
        break;
      case 3:					// len.hi
        // The length arrives low byte first; a 16-bit count means up to 65535 data bytes may
        // follow.
        len += dat << 8;
        udlen = 0;
        state++;
        if (len==0) state++;			// d.len = 0
        break;
      case 4:					// data
        // Only the first 64 data bytes are counted; once udlen reaches 64 every further byte
        // overwrites usbrbuf[64], the last slot of the 65-byte buffer.
        usbrbuf[udlen] = (byte) dat;
        if (udlen<=63) udlen++;			// 64 data bytes
        len--;
        if (len==0) state++;			// done ?
        break;
      case 5:					// stop
        if (dat==0xE7) { state++; }
        break;
    }

    if (state == 6) return(ucmd);

  } // forever
} // usbapp_getreply

public void usbapp_cmd(int cmd) {
 
  fl = 0;
  fcmd[fl++] = (byte) 0x7E;			// start
  fcmd[fl++] = (byte) cmd;			// command
  fcmd[fl++] = 0;				// len
  fcmd[fl++] = 0;				// len.hi
  fcmd[fl++] = (byte) 0xE7;			// stop

  usbport.write(fcmd);
}

public void frame_gen() {

	// request frame

	int pos = 0;

        frame[pos++] = (byte) 0x7E;		// start
	frame[pos++] = (byte) 0x06;		// Label

	// The length covers the flags byte plus the RGB data; 10 lights gives 31, sent as 0x1F then
	// 0x00.
	int dlen = 1 + 3*Nlights;		// Nlights * rgb

        frame[pos++] = (byte) dlen;		// length
	frame[pos++] = (byte) (dlen>>8);
	frame[pos++] = (byte) 0x00;		// flags

	// rgb data

        for (int light=0; light<Nlights; light++) {
	  int rgb = rgbd[light];		// each pixel
          byte r = (byte) ((rgb>>16) & 0xFF);
          byte g = (byte) ((rgb>> 8) & 0xFF);
          byte b = (byte) ((rgb>> 0) & 0xFF);
	  frame[pos++] = r;
	  frame[pos++] = g;
	  frame[pos++] = b;
	}
        frame[pos++] = (byte) 0xE7;		// stop

	// send it then

	usbport.write(frame);

}

public String selectInput(String prompt) {	// blocks until a file is picked, null on cancel
  java.awt.FileDialog fd = new java.awt.FileDialog(super.frame, prompt, java.awt.FileDialog.LOAD);
  fd.setVisible(true);
  if (fd.getFile()==null) return(null);
  return( new File(fd.getDirectory(), fd.getFile()).getAbsolutePath() );
}

public void c_play() {
  String fname = selectInput("File to play?");
  // Play mode switches on even when the dialog is cancelled; audio_getaverages then returns early
  // because no file is playing.
  if (fname!=null) audio_start(fname);
  playP = true;
  effectP = false;
  audio_vumeter(true);
}

public void c_effect() {
  effectP = !effectP;
}


int ip = 0;

public void draw() {

  background(0);

  if (!usb_connectedP) return;

  for (int light=0; light<Nlights; light++)
    rgbd[light] = C_BLACK;

  if (effectP) {
    // The chaser advances one light per frame, i.e. 15 lights per second at the set frame rate.
    rgbd[ip] = C_RED;
    ip++;
    if (ip>=Nlights) ip = 0; 
  }

  if (playP)
    audio_getaverages();

  frame_gen();
}

////////////////////
// audio
////////////////////

Minim minim;
AudioPlayer jingle;
FFT fftLin;
FFT fftLog;
boolean audio;
float[] audiofftaverages;

float Mgain = 1.0f;
int ffthz;
int fftsplit;

public void audio_init() {

  if (minim!=null) audio_quit();	// a reconnect ends the old song and engine
  minim = new Minim(this);
  audio = false;

  // get a spectral display

  ffthz = 22;			// low end
  int maxdimension = Nlights;
  // Octave subdivision grows with the light count; 60 lights gives 7 bands per octave and a
  // 70-entry buffer.
  fftsplit = 1 + PApplet.parseInt( maxdimension / 10.0f );

  println("maxdimension "+maxdimension+" fftbands "+10*fftsplit);
  audiofftaverages = new float[ 10*fftsplit ];

} 

public void audio_quit() {
  audio_stop();
  minim.stop();
}

public void audio_start(String fname) {
  if ( (new File(fname)).isFile() == false ) {
    println("no such file "+fname);
    return;
  }
  println("audio_start("+fname+")");
  if (minim==null) audio_init();	// PLAY before any connect
  audio_stop();
  audio = true;
  jingle = minim.loadFile(fname, 2048);
  jingle.play();

  // LOG analysis

  fftLog = new FFT( jingle.bufferSize(), jingle.sampleRate() );

  fftLog.logAverages( ffthz, fftsplit);

  // Replaces the buffer from audio_init with the real band count from the FFT.
  audiofftaverages = new float[ fftLog.avgSize() ];
  println(fftLog.avgSize() + " log averages");
}

public void audio_stop() {
  if (audio) {
    // Only touched when a file was loaded, since jingle is null until then.
    jingle.pause();
    jingle.close();
  }
  audio = false;
}

public void audio_getaverages() {		// outputs into global audiofftaverages
  if (!Mvumeter || !audio) return;		// and if on, VU meter also

  fftLog.forward( jingle.mix );			// log 

  rectMode(CORNERS);

  for(int i=0; i < audiofftaverages.length; i++)
  {
    float f = audiofftaverages[i];
    if (f>100.0f) f = 100.0f;
    if (f>0) {
      stroke(C_BLACK);
      rect(10+4*i,height-10,
           12+4*i,height-10 - 2.0f*f);
    }
  }

  // total for the normalisation

  float tot = 0.0f;
  int nabove = 0;
  for (int light=0; light<min(Nlights, audiofftaverages.length); light++) {
    // Reads one log average per light; lights past the last band (fewer octaves at low sample
    // rates) stay black.
    audiofftaverages[light] = Mgain * fftLog.getAvg(light);	// this will be it * Mgain
    // Averages below 1 give a negative log and such lights stay black; an average of 0 gives
    // negative infinity.
    audiofftaverages[light] = 10.0f * log( audiofftaverages[light] );	// boost
    float f = audiofftaverages[light];
    if (f>0) { tot = tot + f; nabove++; }
  }

  // nabove is zero when no band is positive, which gives NaN here.
  float avel = tot / nabove;

  for (int light=0; light<min(Nlights, audiofftaverages.length); light++) {
    float f = audiofftaverages[light];
    if (f>50.0f) {			// clip
      f = 50.0f;
    }
    if (f>0) {
      int rgb;
      // Scales the clipped level so it spans the colour wheel relative to the mean; the divisor
      // stays at least 1 when the average reaches 50.
      int fcol = PApplet.parseInt(f) * (WLEN/max(1, 50 - PApplet.parseInt(avel)));	// the normalisation ?
      rgb = wheel[fcol % WLEN];
      stroke(rgb);			// see the differences
      if (f < avel) rgb = C_BLACK;	// or black
      rgbd[light] = rgb;
      rect(10+4*light,height-10,
           12+4*light,height-10 - 2.0f*f);
    }
  }
}

boolean Mvumeter;
public void audio_vumeter(boolean e) {
   Mvumeter = e;
   if (!Mvumeter) {
     fill(C_BLACK);
     rectMode(CORNER);
     rect(0,0,
          12+4*audiofftaverages.length, height);
     rectMode(CORNERS);
   }
}


//////////////////////
// gui
//////////////////////

ControlP5 controlP5;

final int CIDplay = 100;
Button Cplay;

final int CIDeffect = 101;
Button Ceffect;		// lighting effect

final int CIDdev = 200;
ListBox Cdev;

final int CIDconnect = 201;
Bang Cconnect;

public void gui_init() {

  controlP5 = new ControlP5(this);

  Cplay = controlP5.addButton("play", 1.0f, 350, 50, 40, 20);
  Cplay.setId(CIDplay);
  Cplay.setColorBackground( C_BLUE );
  Cplay.setLabel("PLAY");

  Cdev = controlP5.addListBox("device", 20, 60, 150, 200);	// needs height
  Cdev.setId(CIDdev);
  Cdev.setHeight(100);					// affected by items ?
  Cdev.setItemHeight( 12 );

  Cdev.setLabel("device");
  usbapp_findcom();
  Cdev.close();

  Cconnect = controlP5.addBang("connect", 200, 50, 10, 10);
  Cconnect.setId(CIDconnect);
  Cconnect.setLabel("connect");

  Ceffect = controlP5.addButton("effect", 1.0f, 400, 50, 40, 20);
  Ceffect.setId(CIDeffect);
  Ceffect.setColorBackground( C_BLUE );
  Ceffect.setLabel("EFFECT");


}

public void controlEvent(ControlEvent e) {

   if (e.isGroup()) {
     int id = e.group().id();
     switch(id) {
       case CIDdev:		// index -> device number
         // The list box item value set in usbapp_findcom is the serial port index.
         // usbdevi indexes Serial.list() again at connect time, so the port list must not change
         // in between.
         usbdevi = PApplet.parseInt(e.group().value());	// assumed to be integer
	 Cdev.setLabel( Serial.list()[usbdevi] );
         Cdev.close();
       break;
     }
   } else {   
     // etype = controller
     int id = e.controller().id();
     switch(id) {

       case CIDconnect:
         usbapp_open();
       break;

       case CIDplay:			// music file
	 c_play();
       break;

       case CIDeffect:			// lighting effect
	 c_effect();
       break;

     } // switch CID
   } // controller
}

public static void main(String args[]) {
  PApplet.main(new String[] { "--bgcolor=#ECE9D8", "trikplay" });
}

} // module
