/*
 * Keeps a device-side cache of build-step image files for numbered schemes, alongside their
 * records held through sdmDB. The constructor picks a cache root and derives the subfolder paths
 * that every check and download use. download_steps starts a background task that reads a scheme's
 * XML description, downloads the whole data archive into memory and passes it to unzipSteps.
 * unzipSteps names each entry's file through add_step and writes its bytes with updateSetImage.
 * The temporary step table is truncated before unpacking and published after it; on any failure
 * the scheme folder and its rows are removed, and the screen is told the result once.
 */
package biz.telderia.buildminecraft;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class ServerDataManager {

	private boolean f_write_data = false;
	private String data_path;             //steps 
	private String streams_path;          //videos
	private String bricks_path;
	private String items_path;
	private String images_path;

	private sdmDB dbHelper;
	private SchemeListActivity sactivity;
	private Context context;

	private ProgressBar progressBar = null;
	private SharedPreferences pref=null;

	public  boolean nom = true;
	private static String FileNameChars="0123456789abcdef";

	public  int show_opt=0;

	// Email and password of a registration, kept until the account is activated.
	public static String pre_save_email;
	public static String pre_save_pass;

	static ServerDataManager instance;
	/**
	 * Depth-first, so children are removed before their directory, since delete only removes empty
	 * directories.
	 */
	public static void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);
		fileOrDirectory.delete();
	}

	/**
	 * The first context passed is kept in the shared instance; later calls ignore their argument.
	 */
	public static ServerDataManager getInstance(Context c){
		if(instance==null){
			instance=new ServerDataManager(c);
		}
		return instance;
	}
	public ServerDataManager(Context c) {
		dbHelper = new sdmDB(c);
		pref = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor ed=pref.edit();
		this.context = c;
		boolean ext = true;
		File cacheDir = null;

		// Stored "nom" and "show_opt" come back here and are written again by save_nom.
		if(pref!=null){
			ext = pref.getBoolean("ext",true);
			nom = pref.getBoolean("nom",true);
			show_opt = pref.getInt("show_opt",0);
		}


		// The external cache is used only if it exists, is writable and the stored "ext" flag is
		// still true; otherwise the internal cache is used and the flag is stored as false, so
		// later runs stay internal.
		cacheDir = c.getExternalCacheDir();
		if(cacheDir != null && ext && cacheDir.canWrite()){
			ed.putBoolean("ext",true);
			f_write_data = true; 
		}else{
			cacheDir = c.getCacheDir();
			if(cacheDir!= null){
				ed.putBoolean("ext",false);
				f_write_data = true;
			}
		}

		// If neither cache directory is available, every path stays null, and download_steps does
		// nothing.
		if(f_write_data) {
			data_path = cacheDir.getAbsolutePath()+"/build";
			bricks_path = cacheDir.getAbsolutePath()+"/bricks";
			items_path = cacheDir.getAbsolutePath()+"/items";
			images_path = cacheDir.getAbsolutePath()+"/video";

			streams_path= cacheDir.getAbsolutePath()+"/stream";

			ed.apply();
		}
	}

	public boolean is_write_data(){ return f_write_data; }

	public String get_data_path(){ return data_path;}
	public String get_bricks_path(){ return bricks_path;}
	public String get_items_path(){ return items_path;}
	public String get_videos_path(){ return images_path;}
	public String get_stream_path(){ return streams_path;}

	/**
	 * True only for an existing directory with at least one entry, whatever the files are.
	 */
	public boolean is_exists_data(String scheme){
		File sfile = new File(data_path+"/"+scheme );
		if(!sfile.isDirectory() ) return false;
		int l = sfile.list().length; 
		if(l == 0) return false;
		return true;
	}


	public boolean is_valid_data0(String scheme){
		if(! is_exists_data(scheme)) return false;
		int l = dbHelper.count_steps_of_scheme(scheme);
		if (l > 0 )
			return true;
		return false;
	}

	/**
	 * Every file name the database lists must be readable under the scheme folder; an empty list
	 * leaves f false, so a scheme without rows is invalid.
	 */
	public boolean is_valid_data(String scheme){
		if(! is_exists_data(scheme)) return false;
		boolean f = false;
		File sfile;
		for(String fname:dbHelper.get_fnames_of_scheme(scheme)){
			sfile = new File(data_path+"/"+scheme+"/"+fname );
			f = true;
			if(sfile == null) { f = false;break;}
			if(!sfile.canRead()) { f = false;break;}
		} 
		return f;
	}


	/**
	 * Tries up to ten names of eight characters drawn from FileNameChars plus ".bin", keeping the
	 * first one not yet present in f_path; "_" is returned if all ten collide.
	 */
	private String getRandomFileName(String f_path){

		String full_path;
		String f_name="";
		String fullname_chars;
		int i,j;
		Random rnd = new Random();
		for(i=0;i<10;i++){ //Может быть уже есть такой?
			fullname_chars ="";
			for(j=0;j<8;j++){
				fullname_chars += FileNameChars.charAt(rnd.nextInt(FileNameChars.length()));
			}
			f_name =fullname_chars + ".bin";
			full_path = f_path+"/"+f_name;
			if(  !(new File( full_path)).exists()) //нет
				break;
		}
		if(i >= 10)
			return "_";

		return f_name;
	}

	/**
	 * The name is read back from the temporary table rather than returned directly, so the caller
	 * gets exactly what was stored.
	 */
	public String add_step(int st_id, int i_step, int cad_id, String f_path, String details){
		String fname = getRandomFileName(f_path);
		dbHelper.add_step(st_id, i_step, cad_id, fname,details);
		return dbHelper.get_step_fname_tmp(st_id, i_step, cad_id);
	}
	public String get_step_fname_tmp(int st_id, int i_step, int cad_id){
		String fname=dbHelper.get_step_fname_tmp(st_id, i_step, cad_id); //tmp
		return fname;
	}
	public int get_count_steps(String scheme){
		return dbHelper.count_steps_of_scheme(scheme);
	}

	public String get_step_full_fname(int st_id, int i_step, int cad_id){
		String fname=dbHelper.get_step_fname(st_id, i_step,cad_id);
		if(fname!=null){
			// Step id 42 with stored name "ab12cd34.bin" gives data_path/0042/ab12cd34.bin.
			fname = String.format("%s/%04d/%s",data_path,st_id,fname);
		}
		return fname;
	}

	public boolean is_exists_brick(String brick){
		File sfile = new File(bricks_path+"/"+brick+".png" );
		return  sfile.canRead();
	}
	public boolean is_exists_icon(String brick){
		File sfile = new File(items_path+"/"+brick );
		return  sfile.canRead();
	}
	public boolean is_exists_video_image(String brick){
		File sfile = new File(images_path+"/"+brick );
		return  sfile.canRead();
	}
	public boolean is_exists_bricks(){
		File sfile = new File(bricks_path );
		return  sfile.isDirectory();
	}

	class DownloadFileAsyncXML extends AsyncTask<String, Integer, String> {
		private String  dest;
		// each download reports to the screen and the bar it was started with
		private SchemeListActivity sactivity = ServerDataManager.this.sactivity;
		private final ProgressBar progressBar = ServerDataManager.this.progressBar;

		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			progressBar.setIndeterminate(false);
			progressBar.setMax(100);
			progressBar.setProgress(progress[0]);
		}
		@Override
		protected String doInBackground(String... s_scheme) {
			boolean f=false;
			File sfile;
			BufferedInputStream input = null;
			String scheme = s_scheme[0];
			// A null scheme returns without calling DownloadResult.
			if(scheme == null) return null;

			int i_scheme=0;
			try{ 
				i_scheme = Integer.valueOf(scheme);
				dest = data_path+"/"+scheme ;
				sfile = new File(dest );
				if(sfile.isDirectory())
					deleteRecursive(sfile);
				sfile.mkdirs();
				SparseArray<String> details = new SparseArray<String>();
				String resp = httpclient.executeHttpGet(context.getResources().getString(R.string.url_info)+scheme);
				DocumentBuilder db = null;
				db = DocumentBuilderFactory.newInstance().newDocumentBuilder();

				Document doc = null;
				doc = db.parse(new InputSource(new ByteArrayInputStream(resp.getBytes("utf-8"))));

				Element root = doc.getDocumentElement ();
				String scheme_i=root.getAttribute("scheme");
				String scheme_name=root.getAttribute("name");
				// Collects each step element's details attribute, keyed by its numeric id; a
				// missing or malformed step list is ignored and leaves details empty.
				try{ //нет STEPS не страшно
					Node schd = root.getFirstChild();
					while(schd != null){
						if (schd.getNodeType() ==  Node.ELEMENT_NODE) {
							Element e = (Element) schd;
							if(e.getTagName().equals("step")) {
								String st_id = e.getAttribute("id");
								String det = e.getAttribute("details");
								details.append(Integer.valueOf(st_id),det);
							}
						}
						schd = schd.getNextSibling();
					}
				}catch(Exception e){}
				String sUrl= context.getResources().getString(R.string.url_data)+scheme_i+"&name="+URLEncoder.encode(scheme_name, "UTF-8");


				URL url = new URL(sUrl);
				URLConnection conection = url.openConnection();
				conection.connect();
				int lenghtOfFile = conection.getContentLength();
				// The buffer is sized from the reported content length; an unknown length of -1
				// throws here, and the outer catch treats it as a failed download.
				byte[] zip = new byte[lenghtOfFile];
				input = new BufferedInputStream(url.openStream());
				int count=0,total=0;
				int total_len=0;
				// Reads at most 1024 bytes at a time and never past the buffer's end; with 102400
				// bytes expected, a total of 51200 reports 50 percent.
				while ((count = input.read(zip,total,(total+1024) > lenghtOfFile ? lenghtOfFile - total : 1024)) != -1
						&& total != lenghtOfFile) {
					total += count;
					publishProgress((lenghtOfFile != 0) ? (int) (total * 100 / lenghtOfFile) : 100);
				}
				input.close();
				total_len = total;
				// Unpacking happens only when every expected byte arrived; a short read leaves f
				// false and triggers cleanup.
				if(total_len ==  lenghtOfFile){
					dbHelper.truncate_tmp();
					unzipSteps(zip,dest,i_scheme,details);
					dbHelper.publish_tmp(i_scheme);
					f = true;
					publishProgress(100);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// Runs on both paths, because an exception can skip the close inside the try.
			try { if (input != null) input.close(); } catch (IOException e) {}
			if(!f){ //Не загрузилось - чистим данным
				try{ sfile=null;  sfile = new File(dest); deleteRecursive(sfile);}catch(Exception e){}
				dbHelper.delete_scheme(i_scheme);
			}
			// DownloadResult is called from this background thread, and the reference is cleared
			// so the call happens only once.
			try{//что-бы вызвалось только раз
				sactivity.DownloadResult(f); 
				sactivity = null;
			}catch(Exception e){}
			return null;
		}
	}

	/**
	 * The bar and activity are stored before the task is created, because the task copies both
	 * fields when it is constructed.
	 */
	public void download_steps(String scheme, ProgressBar progress, SchemeListActivity sact){
		if (f_write_data) {
			progressBar = progress;
			this.sactivity = sact;
			new DownloadFileAsyncXML().execute(scheme);
		}
	}

	public  void  unzipSteps(byte[] zip, String dest,int i_scheme,SparseArray<String> details){

		int i,j,zip_len=zip.length;
		int num=0;
		int i_step=0,cad_id=0;
		int name_len=0;
		int extr_len=0;
		int comp_len=0;
		int comp_len_prev=0;
		int offs=0;
		int offs_prev=0;
		String fname_tmp,fname_tmp_prev;
		// Scans byte by byte for either of two four-byte markers; the scan stops 30 bytes short of
		// the end so that header fields can be read without going out of range.
		for(i=0;i<(zip_len-30);++i){
			name_len=0;extr_len=0;comp_len=0;
			if(
					( zip[i+0] == 0x50 && zip[i+1]== 0x4b && zip[i+2]== 0x03 && zip[i+3]== 0x04 ) 
					|| ( zip[i+0] == 0x67 && zip[i+1]== 0x1a && zip[i+2]== (byte)0x87 && zip[i+3]== 0x10 ) 
					){
				// Чистые данные (метод сжатия 0)
				if( ((zip[i+8+0] & 0xff)<<0 | (zip[i+8+1] & 0xff)<<8) == 0  ){
					// Little-endian 16-bit name and extra lengths and a 32-bit data length; once
					// an entry is handled, i jumps past its 30-byte header, name, extra field and
					// data, with the -1 offsetting the loop's ++i.
					name_len=(zip[i+26+0] & 0xff)<<0 | (zip[i+26+1] & 0xff)<<8;
					extr_len=(zip[i+28+0] & 0xff)<<0 | (zip[i+28+1] & 0xff)<<8;
					comp_len=(zip[i+18+0] & 0xff)<<0 | (zip[i+18+1] & 0xff)<<8 | (zip[i+18+2] & 0xff)<<16 | (zip[i+18+3] & 0xff)<<24;
					// The sum is taken as long so that a huge length can't wrap around; a negative
					// or overrunning length ends the scan.
					if(comp_len < 0 || (long)i + 30 + name_len + extr_len + comp_len > zip_len)
						break;
					// In "house_12_2.png", the first underscore starts the step number (12), the
					// second starts the part number (2), and the dot stops parsing; characters
					// before the first underscore are ignored.
					num=0;
					i_step=-1;
					cad_id=-1;
					// имя вида ..._<шаг>_<часть>.ext
					for(j=0;j<name_len;j++){
						if(zip[i+30+j] == 0x2e) break; //.
						if(
								zip[i+30+j] == 0x5f 			//_
								||( i_step != -1 || cad_id != -1)
								){
							if(zip[i+30+j] == 0x5f ){ //_
								if(i_step==-1) { num=0;i_step=0;}else
									{ if(cad_id==-1) cad_id=0; num=0;}
							}
							if( zip[i+30+j] >=  0x30 && zip[i+30+j] <= 0x39){ //0-9 
								num=10*num + (int)(zip[i+30+j]- 0x30);
							}
							if(cad_id == -1) 
								i_step=num;
							else 
								cad_id=num;
						}
					}
					//Если не получилось название расшифровать - пропускаем
					if(i_step != -1) {
						// A name with only one number, such as "house_5.png", becomes step 5, part
						// 1.
						if(cad_id == -1) cad_id = 1;

						fname_tmp = get_step_fname_tmp(i_scheme,i_step,cad_id);					
						// A step and part seen twice reuse the file name already in the temporary
						// table, so a later entry overwrites the earlier one.
						if(fname_tmp == null){
							fname_tmp = add_step(i_scheme,i_step,cad_id,dest,details.get(i_step,null)); //tmp
						}
						if(fname_tmp != null){ //Пишем
							// Stored data begins right after the fixed header, the name and the
							// extra field.
							offs =  + i +30 +name_len+extr_len ;
							updateSetImage(dest,fname_tmp,zip,offs,comp_len);
							//Если это второй и есть первый - добавим и его такоже
							if(cad_id == 1 && i_step > 0 && comp_len_prev >0 && get_step_fname_tmp(i_scheme,i_step,0) == null){
								// When part 1 of a step above zero arrives and no part 0 exists,
								// the bytes of the entry written just before it are stored again
								// as part 0.
								fname_tmp_prev = add_step(i_scheme,i_step,0,dest,details.get(i_step,null)); //tmp
								updateSetImage(dest,fname_tmp_prev,zip,offs_prev,comp_len_prev);
							}

							// Remembered only for entries that were written, so the part-0 copy
							// always points at real data.
							comp_len_prev = comp_len;offs_prev=offs;
						}
					}
					// Перемотка
					//   file header                      name+extra     compress file
					i += 30 + name_len+ extr_len + comp_len-1 ;
				}else{ // Не знаю что это - перемотка, на след
					// A marker whose method field is not zero is stepped over without reading its
					// lengths.
					i += 4;
				}
			}// imgs
		}// for int i
	}//unzip
	public void save_nom(){
		if(pref== null) return;
		SharedPreferences.Editor ed=pref.edit();
		ed.putBoolean("nom",nom);
		ed.putInt("show_opt",show_opt);
		ed.apply();
	}

	/**
	 * Any write error becomes a RuntimeException; inside doInBackground it reaches the outer
	 * catch, which fails the whole download.
	 */
	public void updateSetImage(String dest,String fname_tmp,byte[] zip,int offs,int comp_len){
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(dest+"/"+fname_tmp) ;
			out.write(zip,offs,comp_len);
			out.close();
		} catch (FileNotFoundException e) {
			// a step that can't be written fails the whole download
			throw new RuntimeException(e);
		}catch (IOException e){
			try { out.close(); } catch (IOException ignored) {}
			throw new RuntimeException(e);
		}
	}

}
