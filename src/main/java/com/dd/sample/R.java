package com.dd.sample;

public final class R {
    public static final class array {
        public static final int sample_list=0x7f0b0000;
    }
    public static final class attr {
        /**  ProcessButton 
         */
        public static final int pb_colorComplete=0x7f010012;
        public static final int pb_colorError=0x7f010013;
        public static final int pb_colorNormal=0x7f010015;
        public static final int pb_colorPressed=0x7f010014;
        public static final int pb_colorProgress=0x7f010011;
        public static final int pb_cornerRadius=0x7f010016;
        public static final int pb_textComplete=0x7f01000f;
        public static final int pb_textError=0x7f010010;
        public static final int pb_textProgress=0x7f01000e;
    }
    public static final class color {
        public static final int blue_normal=0x7f090001;
        public static final int blue_pressed=0x7f090000;
        public static final int green_complete=0x7f090002;
        public static final int purple_progress=0x7f090003;
        public static final int red_error=0x7f090004;
        public static final int holo_blue_bright=0x7f090005;
        public static final int holo_green_light=0x7f090006;
        public static final int holo_orange_light=0x7f090007;
        public static final int holo_red_light=0x7f090008;
    }
    public static final class dimen {
        public static final int corner_radius=0x7f0a0000;
        public static final int layer_padding=0x7f0a0001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020018;
        public static final int rect_complete=0x7f020020;
        public static final int rect_error=0x7f020021;
        public static final int rect_normal=0x7f020022;
        public static final int rect_pressed=0x7f020024;
        public static final int rect_progress=0x7f020025;
    }
    public static final class id {
        public static final int btnAction=0x7f0c000b;
        public static final int btnGenerate=0x7f0c000d;
        public static final int btnProgressComplete=0x7f0c0011;
        public static final int btnProgressError=0x7f0c000e;
        public static final int btnProgressLoading=0x7f0c0010;
        public static final int btnProgressNormal=0x7f0c000f;
        public static final int btnSend=0x7f0c0007;
        public static final int btnSignIn=0x7f0c000a;
        public static final int btnSubmit=0x7f0c000c;
        public static final int btnUpload=0x7f0c0012;
        public static final int editEmail=0x7f0c0008;
        public static final int editMessage=0x7f0c0006;
        public static final int editPassword=0x7f0c0009;
    }
    public static final class layout {
        public static final int ac_message=0x7f030000;
        public static final int ac_sign_in=0x7f030001;
        public static final int ac_states=0x7f030002;
        public static final int ac_upload=0x7f030003;
    }
    public static final class string {
        public static final int app_name=0x7f060001;
        public static final int define_processbutton=0x7f060006;
        public static final int Loading=0x7f060015;
        public static final int Question=0x7f060016;
        public static final int Send=0x7f060017;
        public static final int Sign_in=0x7f060013;
        public static final int Success=0x7f060014;
        public static final int Upload=0x7f060019;
        public static final int action_settings=0x7f060010;
        public static final int library_processbutton_author=0x7f060007;
        public static final int library_processbutton_authorWebsite=0x7f060008;
        public static final int library_processbutton_isOpenSource=0x7f06000e;
        public static final int library_processbutton_libraryDescription=0x7f06000a;
        public static final int library_processbutton_libraryName=0x7f060009;
        public static final int library_processbutton_libraryVersion=0x7f06000b;
        public static final int library_processbutton_libraryWebsite=0x7f06000c;
        public static final int library_processbutton_licenseId=0x7f06000d;
        public static final int library_processbutton_repositoryLink=0x7f06000f;
        public static final int dummy_email=0x7f060011;
        public static final int dummy_password=0x7f060012;
        public static final int Beautiful_Picture=0x7f06001a;
        public static final int Done=0x7f060018;
        public static final int Loading_Complete=0x7f06001c;
        public static final int Uploading=0x7f06001b;
    }
    public static final class styleable {
        /**  Attributes that can be used with a FlatButton.
           <p>Includes the following attributes:</p>
           <table>
         <colgroup align="left" />
         <colgroup align="left" />
         <tr><th>Attribute</th><th>Description</th></tr>
         <tr><td><code>{@link #FlatButton_pb_colorNormal com.dd.sample:pb_colorNormal}</code></td><td> </td></tr>
         <tr><td><code>{@link #FlatButton_pb_colorPressed com.dd.sample:pb_colorPressed}</code></td><td> </td></tr>
         <tr><td><code>{@link #FlatButton_pb_cornerRadius com.dd.sample:pb_cornerRadius}</code></td><td> </td></tr>
           </table>
           @see #FlatButton_pb_colorNormal
           @see #FlatButton_pb_colorPressed
           @see #FlatButton_pb_cornerRadius
         */
        public static final int[] FlatButton={
            0x7f010014, 0x7f010015, 0x7f010016
        };
        public static final int FlatButton_pb_colorNormal=1;
        public static final int FlatButton_pb_colorPressed=0;
        public static final int FlatButton_pb_cornerRadius=2;
        /**  Attributes that can be used with a ProcessButton.
           <p>Includes the following attributes:</p>
           <table>
         <colgroup align="left" />
         <colgroup align="left" />
         <tr><th>Attribute</th><th>Description</th></tr>
         <tr><td><code>{@link #ProcessButton_pb_colorComplete com.dd.sample:pb_colorComplete}</code></td><td> </td></tr>
         <tr><td><code>{@link #ProcessButton_pb_colorError com.dd.sample:pb_colorError}</code></td><td> </td></tr>
         <tr><td><code>{@link #ProcessButton_pb_colorProgress com.dd.sample:pb_colorProgress}</code></td><td> </td></tr>
         <tr><td><code>{@link #ProcessButton_pb_textComplete com.dd.sample:pb_textComplete}</code></td><td> </td></tr>
         <tr><td><code>{@link #ProcessButton_pb_textError com.dd.sample:pb_textError}</code></td><td> </td></tr>
         <tr><td><code>{@link #ProcessButton_pb_textProgress com.dd.sample:pb_textProgress}</code></td><td> </td></tr>
           </table>
           @see #ProcessButton_pb_colorComplete
           @see #ProcessButton_pb_colorError
           @see #ProcessButton_pb_colorProgress
           @see #ProcessButton_pb_textComplete
           @see #ProcessButton_pb_textError
           @see #ProcessButton_pb_textProgress
         */
        public static final int[] ProcessButton={
            0x7f01000e, 0x7f01000f, 0x7f010010, 0x7f010011, 
            0x7f010012, 0x7f010013
        };
        public static final int ProcessButton_pb_colorComplete=4;
        public static final int ProcessButton_pb_colorError=5;
        public static final int ProcessButton_pb_colorProgress=3;
        public static final int ProcessButton_pb_textComplete=1;
        public static final int ProcessButton_pb_textError=2;
        public static final int ProcessButton_pb_textProgress=0;
    }
}
