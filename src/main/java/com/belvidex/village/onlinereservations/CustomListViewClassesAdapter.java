/*
 * Binds the group-class rows of a list screen and sends the reservation requests started from
 * them. The hosting activity hands in a map of class lists keyed by a position string. The adapter
 * shows the list under the current key, and filter narrows it by favourite, group and time state
 * before calling notifyDataSetChanged. getView fills each row and wires its buttons to reserv
 * (live booking), desmarcarPreReserva (cancel a pre-reservation), subrescribeClasse
 * (auto-reserve), or to activity methods for pre-reservations, favourites and the waiting list.
 * When a reply carries a status outside 200–299, the adapter registers with AccessTokenUtilities,
 * keeps what to retry in the ToReload fields, and lets onTokenChange repeat the call or log out.
 */
package com.belvidex.village.onlinereservations;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.village.R;
import com.belvidex.village.filters.Filter;
import com.belvidex.village.filters.FilterItem;
import com.belvidex.village.lazyImages.ImageLoaderImageGroupClass;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.ConstantsNew;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.LayoutUtilities.CustomDialog;
import com.belvidex.village.library.LayoutUtilities.CustomProgressDialog;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.village.library.tokenObserver.Subject;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.belvidex.village.onlinereservations.VirtualGymListClassesActivity.ClassesItem;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Consts;
import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so it can be registered with AccessTokenUtilities when a reply reports
 * a bad token. It then receives onTokenChange with the outcome: 1 is treated as success, and any
 * other value leads to logout.
 */
public class CustomListViewClassesAdapter extends BaseAdapter implements TokenObserver{
	Context context;
	LayoutInflater inflater;
	/**
	 * Rows actually shown. getCount and getView read this list, and filter rebuilds it as a subset
	 * of the map entry for the current position.
	 */
	public ArrayList<VirtualGymListClassesActivity.ClassesItem> items = new ArrayList<VirtualGymListClassesActivity.ClassesItem>();
	private ArrayList<VirtualGymListClassesActivity.ClassesItem> items2 = new ArrayList<VirtualGymListClassesActivity.ClassesItem>();
	
	private Subject mAccessTokenUtilities;
	/**
	 * Arguments of a cancel request kept for a retry after token renewal. onTokenChange retries
	 * desmarcarPreReserva only when all three of these and itemToReload are non-null.
	 */
	private String data_atividadeToReload = null;
	private String numSocioToReload = null;
	private String idfuncionariosAtividadesGrupoToReload = null;
	/**
	 * Item whose request is repeated after token renewal. With the three fields above null, it
	 * marks a live reservation (reserv) to retry. Subscribe requests leave it null.
	 */
	private VirtualGymListClassesActivity.ClassesItem itemToReload = null;
	
	public ImageLoaderImageGroupClass imageLoader; 
	private String idGinasio;
	/**
	 * Button texts for joining and leaving a waiting list. They are chosen per row by
	 * idPreReservasListaEspera and also passed on to the details screen.
	 */
	private String enterWaitingList;
	private String leaveWaitingList;
	/**
	 * Class lists keyed by the decimal string of a position, such as "0". The constructor and
	 * updateAdapter read key "0", and filter reads the key of the position it receives. A missing
	 * key yields null, and getCount and getView then fail on it, so the map must hold every key
	 * looked up.
	 */
	private LinkedHashMap<String, ArrayList<VirtualGymListClassesActivity.ClassesItem>> arraylist;
	VirtualGymListClassesActivity virtualGymListClassesActivity;
	
	private boolean entrouDialog = true;

	private String waitingListIn;

	private String waitingListOut;
	
	/**
	 * Progress dialog from CustomProgressDialog.getInstance(). The request methods show it while a
	 * call runs, hide it in their handlers, and pass it to generateAccessToken on token renewal.
	 */
	private CustomProgressDialog customProgres = CustomProgressDialog.getInstance();

	/**
	 * Width in dp given to setDynamicPaddingWidthFixedWidth for the waiting-list and live buttons.
	 */
	int buttonDp = 170;
	
	/**
	 * Stores the screen's strings and references. The field position still holds its initial 0
	 * when this body runs, so the first list shown is the one under key "0", with no filter
	 * applied.
	 */
	public CustomListViewClassesAdapter(Activity context,LinkedHashMap<String, ArrayList<VirtualGymListClassesActivity.ClassesItem>> arraylist, final String idGinasio , VirtualGymListClassesActivity activity , String enterWaitingList, String leaveWaitingList, String waitingListIn, String waitingListOut) {
		items2 = arraylist.get(""+position);
		items    = arraylist.get(""+position); 
		
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context  = context;
        this.idGinasio = idGinasio;
        virtualGymListClassesActivity = activity;
        this.enterWaitingList = enterWaitingList;
        this.leaveWaitingList = leaveWaitingList;
        this.waitingListIn = waitingListIn;
        this.waitingListOut = waitingListOut;
        this.arraylist = arraylist;
        // Each construction or update creates a new image loader bound to the application context
        // rather than the activity.
        imageLoader =  new ImageLoaderImageGroupClass(context.getApplicationContext());
	}
	
	/**
	 * Replaces the data map and context and goes back to position 0 without filtering. The four
	 * header markers are cleared first so section titles are assigned afresh to the new rows. No
	 * notifyDataSetChanged is issued here, so the list redraws only when that is called elsewhere
	 * or rows rebind.
	 */
	public void updateAdapter(Activity context,LinkedHashMap<String, ArrayList<VirtualGymListClassesActivity.ClassesItem>> arraylist, final String idGinasio) {
		reservedLabelAdded = "";
		moreReservedLabelAdded  = "";
		recomendedLabelAdded  = "";
		otherClassesLabelAdded = "";
		items = new ArrayList<VirtualGymListClassesActivity.ClassesItem>();
	 	items2 = new ArrayList<VirtualGymListClassesActivity.ClassesItem>();
		
	   	position = 0;
	   	items2 = arraylist.get(""+position);
	   	items    = arraylist.get(""+position); 
		
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context  = context;
        this.idGinasio = idGinasio;
        this.arraylist = arraylist;
        imageLoader =  new ImageLoaderImageGroupClass(context.getApplicationContext());
	}

	@Override
	public int getCount() {
		// Counts the filtered list, so rows excluded by filter are never bound.
		return items.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	private int lastPosition = -1;
	/**
	 * Each marker holds the id_funcionariosAtividadesGrupo of the first row that received a
	 * section title (reserved, most reserved, recommended, next). getView compares later rows to
	 * it, so the title stays on that one row when it is rebound and no other row of the section
	 * shows it. An empty string means no row has claimed the title yet.
	 */
	public String reservedLabelAdded = "";
	public String moreReservedLabelAdded = "";
	public String recomendedLabelAdded = "";
	public String otherClassesLabelAdded = "";

	/**
	 * Toggles auto-reservation for the item's profile. showAutoReserveButton 1 sends subscribe, 2
	 * sends unsubscribe, and any other value returns before the progress dialog or request. The
	 * member number comes from shared preferences and is empty if none is stored.
	 */
	private void subrescribeClasse(ClassesItem item) {
        JSONObject request =  new JSONObject();
        SharedPreferences prefs = context.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        
        try {
        	if(item.showAutoReserveButton == 1) {
            	request.put("mode", "subscribe");
        	} else if(item.showAutoReserveButton == 2) {
            	request.put("mode", "unsubscribe");
        	} else {
        		return;
        	}
        	
        	request.put("fk_numSocio", prefs.getString("numSocio", ""));
        	request.put("fk_idPerfil", item.fk_idPerfil);
		} catch (JSONException e) {
			e.printStackTrace();
		}

        customProgres.showProgress(context,context.getString(R.string.wait_progress_dialog_message) ,true);

	    StringEntity entity = new StringEntity(request.toString(),"UTF-8");
 

	    // The stored access token is copied into RestClient before each post. The default text is
	    // sent when none is saved.
	    RestClient.currentToken = context.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");;
	    // The reply is handled asynchronously; the method returns right after posting.
	    RestClient.postJson(context,Constants.BASE_URL,"apiGroupClasses.php?method=subscribeOrUnsubscribeGroupClass",entity,new AsyncHttpResponseHandler() {
	    	@Override
	        public void onSuccess(int responseCode, Header[] headers,byte[] responseBody) {
	    		
	    		String response = "";
	    		// Hidden before any parsing, so the dialog closes on every outcome, token renewal
	    		// included.
	    		customProgres.hideProgress();
	    		
	            try {
	            	response = new String(responseBody,"UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
	            
	            try{
            		// A body that is not JSON falls into this catch. The second parse below then
            		// fails as well and shows the no-communication dialog.
            		JSONObject tmp = new JSONObject(response);
            		if(tmp.has("status")){
            			// A "status" field outside 200–299 is taken as an expired token. The
            			// adapter registers as an observer without a pending item, then returns so
            			// the body is not parsed as a result. onTokenChange retries only reserv or
            			// desmarcarPreReserva, so a subscribe request is not repeated.
            			if(tmp.getInt("status") <200 || tmp.getInt("status") >299){
            				mAccessTokenUtilities = AccessTokenUtilities.getInstance();
            	            mAccessTokenUtilities.registerObserver(CustomListViewClassesAdapter.this);
            	            
    						itemToReload = null;
            	            
            	    		((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken((MainActivity)context,context,customProgres);
            	    		
            	    		return;
            			}
            		}
            	}catch(JSONException e){
            		e.printStackTrace();
            	}
	            
	        	try {
	        		JSONObject jsonResponse = new JSONObject(response);
	        		
	            	// The success flag arrives as a string and is parsed to int. A missing key or
	            	// non-numeric value lands in the catch and shows the no-communication message.
	            	int success = Integer.parseInt(jsonResponse.getString("successSubscribeOrUnsubscribeGroupClass"));
	                 
	            	// Only a flag of 1 asks the activity to fetch the classes again for idGinasio.
	            	// Any other value leaves the list as it is.
	            	if(success  == 1){
	            		virtualGymListClassesActivity.getAllClasses(idGinasio);
	            	}
	            	
	            	// A title and message pair from the server is shown whether or not the call
	            	// succeeded.
	            	if(jsonResponse.has("message") && jsonResponse.has("title")){
	            		showAlertDialogMessage(jsonResponse.getString("title"),jsonResponse.getString("message"));
	            	}
	            	
	        	} catch (Exception e) {
	        		e.printStackTrace();
	        		showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
	        	}
	            
	        }

	        @Override
	        public void onFailure(int responseCode, Header[] headers,
						byte[] body, Throwable error){
	        	// Transport or HTTP failure closes the dialog and shows the generic
	        	// no-communication message. No retry is made.
	        	customProgres.hideProgress();
				showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
	        }
		});
	}
	
	/**
	 * Key into arraylist of the list on show. filter sets it, and updateAdapter resets it to 0.
	 */
	int position = 0;
	
	/**
	 * Opens the live links of a class. With exactly one link it launches a VIEW intent directly,
	 * with none it does nothing, and with more it shows a chooser whose entries come from
	 * liveDescs. The chosen index is applied to liveLinks, so the two lists must be in the same
	 * order, and liveLinks must be at least as long as liveDescs.
	 */
	public void openLive(final VirtualGymListClassesActivity.ClassesItem mainItem) {
		if(mainItem.liveLinks.size() == 1){
			Uri uri = Uri.parse(mainItem.liveLinks.get(0));
			// An intent that no installed app can handle throws, and the catch turns that into a
			// toast instead of a crash.
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(context, context.getString(R.string.list_pt_reservations_5), Toast.LENGTH_LONG).show();
			}
		} else if (mainItem.liveLinks.size() == 0){
			// Do nothing
		} else {
			// This local array shadows the adapter's items field and holds only the dialog labels.
			final CharSequence[] items = new CharSequence[mainItem.liveDescs.size()];
			for(int i = 0; i< mainItem.liveDescs.size(); i++){
				items[i] = mainItem.liveDescs.get(i);
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Plataformas Disponíveis");
	    	builder.setItems(items, new DialogInterface.OnClickListener() {
		       	@Override
		       	public void onClick(DialogInterface dialog, int item) {Uri uri;
					uri = Uri.parse(mainItem.liveLinks.get(item));
					try {
			            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			            context.startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(context, context.getString(R.string.list_pt_reservations_5), Toast.LENGTH_LONG).show();
					}
		       	}
	    	});
	    	builder.show();
		}
	}
	
	@SuppressLint({ "SimpleDateFormat", "NewApi" })
	@Override
	public View getView(final int position2, View convertView, ViewGroup parent) {
		
		// Day/month/year, a literal dash, then hours and minutes; used for the registration time
		// in the pre-reservation message.
		final SimpleDateFormat DATE_FORMAT_DAY_HOUR_MINUTS = new SimpleDateFormat("dd/MM/yyyy '-' HH:mm");
		
		final ClassesItem item = items.get(position2);
		View view = convertView;
		// convertView is reused when given. A fresh row is inflated without a parent only when
		// there is none.
		if (view == null) {
			view = inflater.inflate(R.layout.item_list_class_new, null);
		}
		
		// Stays true unless the class start is strictly before the activity's current time,
		// including when either time fails to parse. Only the next-classes title checks it, so a
		// class in that group that has already started never gets the title.
		boolean entrouAntiga = true;
		
		SimpleDateFormat DATE_FORMAT_FULL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date currDate2 = null; 
		try {
			// currDateTime holds minutes only, so ":00" is appended to match the seconds pattern.
			// item.hora is parsed elsewhere as HH:mm:ss, so it already carries seconds.
			currDate2 = DATE_FORMAT_FULL.parse(virtualGymListClassesActivity.currDateTime+":00");
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		
		Date classeDate2 = null; 
	
		if(currDate2 != null){
			try {
				classeDate2 = DATE_FORMAT_FULL.parse(item.data_atividade+" "+item.hora);
				if(classeDate2.before(currDate2)){
					entrouAntiga = false;
				}else{
					entrouAntiga = true;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		
		final CardView cardViewMain = view.findViewById(R.id.cardViewMain);

		TextView tituloAviso = (TextView) view.findViewById(R.id.textViewMainLabel);

//		0 = Mais reservadas
		if ((item.newOrder == -1 && reservedLabelAdded.equals(""))
		|| (item.id_funcionariosAtividadesGrupo.equals(reservedLabelAdded))) {
			// newOrder -1 marks the reserved section, 0 most reserved and 1 recommended. The first
			// row of each section claims the title, and the id match keeps it there on rebinds.
			// Example: rows A(-1), B(-1), C(0) give A the reserved title, B no title and C the
			// most-reserved title.
			reservedLabelAdded = item.id_funcionariosAtividadesGrupo;
			tituloAviso.setVisibility(View.VISIBLE);
			tituloAviso.setText(R.string.reserved_label);
		} else if ((item.newOrder == 0 && moreReservedLabelAdded.equals(""))
		|| (item.id_funcionariosAtividadesGrupo.equals(moreReservedLabelAdded))) {
			moreReservedLabelAdded= item.id_funcionariosAtividadesGrupo;
			tituloAviso.setVisibility(View.VISIBLE);
			tituloAviso.setText(R.string.most_reserved_label);
		} else if ((item.newOrder == 1 && recomendedLabelAdded.equals(""))
		|| (item.id_funcionariosAtividadesGrupo.equals(recomendedLabelAdded))) {
			recomendedLabelAdded = item.id_funcionariosAtividadesGrupo;
			tituloAviso.setVisibility(View.VISIBLE);
			tituloAviso.setText(R.string.recomended_reserved_label);
		} else if (((item.newOrder > 1000 && otherClassesLabelAdded.equals(""))
		|| (item.id_funcionariosAtividadesGrupo.equals(otherClassesLabelAdded))) && entrouAntiga) {
			// newOrder values above 1000 form the next-classes group. The title also requires
			// entrouAntiga, so the marker can only be claimed by a row that has not yet started.
			otherClassesLabelAdded = item.id_funcionariosAtividadesGrupo;
			tituloAviso.setVisibility(View.VISIBLE);
			tituloAviso.setText(R.string.next_reserved_label);
		} else {
			// Every other row hides the title, which a recycled view may still be showing.
			tituloAviso.setVisibility(View.GONE);
		}
		
		View sep = view.findViewById(R.id.viewSeparator);
		View viewStateColor = view.findViewById(R.id.viewStateColor);

		ImageView modality = (ImageView) view.findViewById(R.id.imageViewName);
		
		TextView name = (TextView) view.findViewById(R.id.textViewName);
		name.setText(item.nomeAtividade);
		TextView localName = (TextView) view.findViewById(R.id.textViewLocal);
		localName.setText(item.localAtividade);
		TextView duration = (TextView) view.findViewById(R.id.textViewDuration);
		duration.setText(item.duracao+" min.");
		TextView hour = (TextView) view.findViewById(R.id.textViewHour);
		

		SimpleDateFormat DATE_FORMAT_HOUR_MINUTS_curto = new SimpleDateFormat("HH:mm:ss");
		SimpleDateFormat DATE_FORMAT_HOUR_MINUTS = new SimpleDateFormat("HH:mm");
		Date hora_inicio = null;
		
		try {
			// The start time is parsed on its own, without a date. Example: hora "18:30:00" and
			// duracao "45" give "18:30 - 19:15 | 45'".
			hora_inicio = DATE_FORMAT_HOUR_MINUTS_curto.parse(item.hora);
			
			// End time = start time + duration in minutes
			Calendar cal = Calendar.getInstance();
			cal.setTime(hora_inicio);
			cal.add(Calendar.MINUTE, Integer.parseInt(item.duracao));
			hour.setText(DATE_FORMAT_HOUR_MINUTS.format(hora_inicio)+" - "+DATE_FORMAT_HOUR_MINUTS.format(cal.getTime())+" | "+item.duracao+"'");
			
			
		} catch (ParseException e2) {
			e2.printStackTrace();
		}
		
		ImageView imgTurma = (ImageView) view.findViewById(R.id.imageViewClass);
		
//		Imagem da turma
		String imagemTurma = "https://cdn.fitness-host.example/app/images/club/group_classes/mobile/"+item.nome_imagem+".jpg";
		
		// The class picture is looked up by nome_imagem. Both memory policies apply, so the memory
		// cache is neither read nor written and each bind loads the picture again, showing the
		// placeholder meanwhile or on error.
		Picasso.get()
				.load(imagemTurma)
				.placeholder(R.drawable.userhome)
				.error(R.drawable.userhome)
				.memoryPolicy(MemoryPolicy.NO_CACHE)
				.memoryPolicy(MemoryPolicy.NO_STORE)
				.into(imgTurma);
		
//		Professor da turma
		ImageView imgProf = (ImageView) view.findViewById(R.id.imageViewProf);
		// The teacher picture is looked up by numFuncionario, with the same placeholder and cache
		// rules as the class picture.
		String imagemProfessor = "https://cdn.fitness-host.example/app/images/club/users/employees/"+item.numFuncionario+".jpg";
		
        Picasso.get()
				.load(imagemProfessor)
				.placeholder(R.drawable.userhome)
				.error(R.drawable.userhome)
				.memoryPolicy(MemoryPolicy.NO_CACHE)
				.memoryPolicy(MemoryPolicy.NO_STORE)
				.into(imgProf);
		
		TextView textViewProf = (TextView) view.findViewById(R.id.textViewProf);
		textViewProf.setText(item.professorResponsavel);
		
		TextView textViewTipoPres = (TextView) view.findViewById(R.id.textViewTipoPres);
		
		TextView textViewTipoOnline = (TextView) view.findViewById(R.id.textViewTipoOnline);
		LinearLayout linearLayoutOnline =  view.findViewById(R.id.linearLayoutOnline);
		TextView textViewOnline1 = (TextView) view.findViewById(R.id.textViewOnline1);
		View textViewOnline1Sep = view.findViewById(R.id.textViewOnline1Sep);
		TextView textViewOnline2 = (TextView) view.findViewById(R.id.textViewOnline2);
		TextView textViewOnline = (TextView) view.findViewById(R.id.textViewOnline);

		if (Integer.parseInt(item.lotacaoTotalPreReservas) == 0){
			linearLayoutOnline.setVisibility(View.VISIBLE);
			textViewOnline1.setVisibility(View.VISIBLE);
			textViewOnline2.setVisibility(View.VISIBLE);
			textViewOnline.setVisibility(View.VISIBLE);
			textViewOnline1.setText(item.totalPreReservas);
			textViewOnline2.setText(item.lotacaoTotalPreReservas);
		} else {
			linearLayoutOnline.setVisibility(View.VISIBLE);
			textViewOnline1.setVisibility(View.VISIBLE);
			textViewOnline2.setVisibility(View.VISIBLE);
			textViewOnline.setVisibility(View.VISIBLE);
			textViewOnline1.setText(item.totalPreReservas);
			textViewOnline2.setText(item.lotacaoTotalPreReservas);
		}
		
		// A counter with an empty current total hides the count and its separator, leaving only
		// the capacity visible.
		textViewOnline1.setVisibility((item.totalPreReservas.equals("")) ? View.GONE : View.VISIBLE);
		textViewOnline1Sep.setVisibility((item.totalPreReservas.equals("")) ? View.GONE : View.VISIBLE);
		
		LinearLayout linearLayoutRes =  view.findViewById(R.id.linearLayoutRes);
		TextView textViewRes1 = (TextView) view.findViewById(R.id.textViewRes1);
		View textViewRes1Sep = view.findViewById(R.id.textViewRes1Sep);
		TextView textViewRes2 = (TextView) view.findViewById(R.id.textViewRes2);
		TextView textViewRes = (TextView) view.findViewById(R.id.textViewRes);
		
		// The presential type badge is hidden when there is no pre-reservation capacity. Otherwise
		// it shows only if the activity reports live classes.
		if (Integer.parseInt(item.lotacaoTotalPreReservas) == 0){
			textViewTipoPres.setVisibility(View.GONE);
			linearLayoutRes.setVisibility(View.VISIBLE);
			textViewRes1.setVisibility(View.VISIBLE);
			textViewRes2.setVisibility(View.VISIBLE);
			textViewRes.setVisibility(View.VISIBLE);
			textViewRes1.setText(item.totalReservas);
			textViewRes2.setText(item.lotacaoTotal);
		} else {
			if(!virtualGymListClassesActivity.hasLiveClasses){
				textViewTipoPres.setVisibility(View.GONE);
			} else {
				textViewTipoPres.setVisibility(View.VISIBLE);
			}
			linearLayoutRes.setVisibility(View.VISIBLE);
			textViewRes1.setVisibility(View.VISIBLE);
			textViewRes2.setVisibility(View.VISIBLE);
			textViewRes.setVisibility(View.VISIBLE);
			textViewRes1.setText(item.totalReservas);
			textViewRes2.setText(item.lotacaoTotal);
		}
		
		textViewRes1.setVisibility((item.totalReservas.equals("")) ? View.GONE : View.VISIBLE);
		textViewRes1Sep.setVisibility((item.totalReservas.equals("")) ? View.GONE : View.VISIBLE);

		LinearLayout constraintOnlineLive =  view.findViewById(R.id.linearLayoutLive);
		TextView textViewLive1 = (TextView) view.findViewById(R.id.textViewLive1);
		TextView textViewLive2 = (TextView) view.findViewById(R.id.textViewLive2);
		TextView textViewLive = (TextView) view.findViewById(R.id.textViewLive);
		
		// The live block needs both a non-zero online capacity and at least one link. INVISIBLE
		// rather than GONE keeps its space in the row.
		if (Integer.parseInt(item.lotacaoTotalOnline) == 0 || item.liveLinks.size() == 0){
			// Se esta classe não tem limite de reservas Online então nem mostra este bloco
			textViewTipoOnline.setVisibility(View.GONE);
			constraintOnlineLive.setVisibility(View.INVISIBLE);
			textViewLive1.setVisibility(View.INVISIBLE);
			textViewLive2.setVisibility(View.INVISIBLE);
			textViewLive.setVisibility(View.INVISIBLE);
		} else {
			// Se esta classe tem limite de reservas Online então mostra este bloco
			textViewTipoOnline.setVisibility(View.VISIBLE);
			constraintOnlineLive.setVisibility(View.VISIBLE);
			textViewLive1.setVisibility(View.VISIBLE);
			textViewLive2.setVisibility(View.VISIBLE);
			textViewLive.setVisibility(View.VISIBLE);
			textViewLive1.setText(item.totalReservasOnline);
			textViewLive2.setText(item.lotacaoTotalOnline);
		}
		
		// When both type badges show, they use the _2 backgrounds with a separator between them.
		// Otherwise each badge uses its single background and the separator is removed.
		if(textViewTipoPres.getVisibility() == View.VISIBLE && textViewTipoOnline.getVisibility() == View.VISIBLE) {
			textViewTipoOnline.setBackgroundResource(R.drawable.media_image_type_background_red_2);
			textViewTipoPres.setBackgroundResource(R.drawable.media_video_type_background_black_2);
			
			sep.setVisibility(View.VISIBLE);
		} else {
			textViewTipoOnline.setBackgroundResource(R.drawable.media_image_type_background_red);
			textViewTipoPres.setBackgroundResource(R.drawable.media_video_type_background_black);
			sep.setVisibility(View.GONE);
		}
		
		ImageView imageViewFavs = (ImageView) view.findViewById(R.id.imageViewFavs);
		
		// favoritos is a "1"/"0" string, and any value other than "1" shows the grey icon.
		if(item.favoritos.equals("1")){
			imageViewFavs.setImageResource(R.drawable.fav_black);
		}else{
			imageViewFavs.setImageResource(R.drawable.fav_grey);
		}
		
		// Flips the icon and the item's flag before calling the activity's add or remove method,
		// so the row reflects the tap at once. A later rebind reads the changed flag.
		imageViewFavs.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(item.favoritos.equals("1")){
					imageViewFavs.setImageResource(R.drawable.fav_grey);
					item.favoritos = "0";
					virtualGymListClassesActivity.removeFromFav(item);
				} else {
					imageViewFavs.setImageResource(R.drawable.fav_black);
					item.favoritos = "1";
					virtualGymListClassesActivity.add2Fav(item);
				}
			}
		});
		
		final LinearLayout constraintLayoutPreReserves = (LinearLayout) view.findViewById(R.id.linearLayoutPreReserves);
		final RelativeLayout relativeLayoutButtonReserve = (RelativeLayout) view.findViewById(R.id.relativeLayoutButtonReserve);
		final TextView textViewButtonReserve = (TextView) view.findViewById(R.id.textViewButtonReserve);
		
		final LinearLayout linearLayoutRemoveReserve = (LinearLayout) view.findViewById(R.id.linearLayoutRemoveReserve);
		final RelativeLayout relativeLayoutRemoveReserve = (RelativeLayout) view.findViewById(R.id.relativeLayoutRemoveReserve);
		final TextView textViewRemoveReserve = (TextView) view.findViewById(R.id.textViewRemoveReserve);
		
		final ImageView imageViewReserveMessage = (ImageView) view.findViewById(R.id.imageViewReserveMessage);
		
		final LinearLayout linearLayoutWaitingList = (LinearLayout) view.findViewById(R.id.linearLayoutWaitingList);
		final RelativeLayout relativeLayoutWaitingList = (RelativeLayout) view.findViewById(R.id.relativeLayoutWaitingList);
		final TextView textViewWaitingList = (TextView) view.findViewById(R.id.textViewWaitingList);
		final ImageView imageViewSeeMessage = (ImageView) view.findViewById(R.id.imageViewSeeMessage);

		int gpGreen = ContextCompat.getColor(context, R.color.gp_green);
		// Light grey strip colour for classes whose pre-reservation window is closed.
		int gpGrey = Color.parseColor("#d2d2d2");
		// A capacity of zero or less means the class takes no pre-reservations, so every
		// pre-reservation control is hidden. Otherwise all of them are hidden first, and the
		// branches below turn on only the one that applies, which clears state left by a recycled
		// row.
		if(Integer.parseInt(item.lotacaoTotalPreReservas) <= 0){
			// esta classe nem tem pre reservas
			constraintLayoutPreReserves.setVisibility(View.GONE);
			linearLayoutRemoveReserve.setVisibility(View.GONE);
			linearLayoutWaitingList.setVisibility(View.GONE);
			imageViewSeeMessage.setVisibility(View.GONE);
		} else {
			// para esta classe existem Pre Reservas
			constraintLayoutPreReserves.setVisibility(View.GONE);
			linearLayoutRemoveReserve.setVisibility(View.GONE);
			linearLayoutWaitingList.setVisibility(View.GONE);
			imageViewSeeMessage.setVisibility(View.GONE);
			
			// dataRegistoReserva holds the text "null" when the member has no pre-reservation. Any
			// other value is parsed as the registration time in yyyy-MM-dd HH:mm:ss.
			if(!item.dataRegistoReserva.equals("null")){
				// Ja fez uma pre reserva de momento
				
				// Mostrar o botao de Remover 
				linearLayoutRemoveReserve.setVisibility(View.VISIBLE);
				viewStateColor.setBackgroundColor(ContextCompat.getColor(context, R.color.gp_blue));
				
				// modoPreReserva picks between the two wordings of the reservation action, and
				// every label in this adapter follows it.
				if(ConstantsNew.modoPreReserva == 0){
					textViewRemoveReserve.setText(context.getString(R.string.remove_label) + context.getString(R.string.list_pt_reservations_9));
				}else{
					textViewRemoveReserve.setText(context.getString(R.string.remove_label) + context.getString(R.string.list_pt_reservations_10));
				}

				try {
					Date inicio;
					inicio = DATE_FORMAT_FULL.parse(item.dataRegistoReserva);
					String mensagem = "";
					
					String inicio_string = DATE_FORMAT_DAY_HOUR_MINUTS.format(inicio);
					  
					// With fk_idReservasAtividadeGrupo 0, the message also states a range. It
					// starts at inicioReserva when inicioPreReserva is not smaller, otherwise at
					// inicioPreReserva, and ends at fimPreReserva. Both start values must be
					// numeric strings for the comparison.
					if(item.fk_idReservasAtividadeGrupo == 0){
						if(Integer.parseInt(item.inicioPreReserva) >= Integer.parseInt(item.inicioReserva)){
							mensagem = context.getString(R.string.label_registed_at) + " " +inicio_string+".\n"+context.getString(R.string.label_classes_1)+" " +item.inicioReserva+" "+context.getString(R.string.label_a)+" "+item.fimPreReserva+" "+context.getString(R.string.label_classes_2);
						}else{
							mensagem = context.getString(R.string.label_registed_at) + inicio_string+".\n"+context.getString(R.string.label_classes_1)+ " " +item.inicioPreReserva+" "+context.getString(R.string.label_a)+" "+item.fimPreReserva+" "+context.getString(R.string.label_classes_2);
						}
						
					}else{
						mensagem = context.getString(R.string.label_registed_at) + " " +inicio_string;
					}
					
					// Copied into a final local so the click listener can capture it.
					final String finalMensagem = mensagem;
					
					imageViewReserveMessage.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							
							String modoReservation1;
							
							if(ConstantsNew.modoPreReserva == 0){
								modoReservation1 = context.getString(R.string.list_pt_reservations_9);
							}else{
								modoReservation1 = context.getString(R.string.list_pt_reservations_10);
							}
							
							new CustomDialog(virtualGymListClassesActivity.getActivity(), String.format(context.getString(R.string.reserv_added_label),modoReservation1), finalMensagem)
									.setNegativeLabel(virtualGymListClassesActivity.getActivity().getString(R.string.settings_fragment_4), null)
									.showDialog();
						}
					});
				} catch (ParseException e) {
					e.printStackTrace();
				}

				
			} else if (item.canPreReservateGroupClassNow){
				 // Pode fazer uma pre Reserva
				constraintLayoutPreReserves.setVisibility(View.VISIBLE);
				viewStateColor.setBackgroundColor(ContextCompat.getColor(context, R.color.gp_green));
				
				if(ConstantsNew.modoPreReserva == 0){
					textViewButtonReserve.setText(context.getString(R.string.list_pt_reservations_3));
				}else{
					textViewButtonReserve.setText(context.getString(R.string.list_pt_reservations_8));
				}
				
			}else{
				// Closed window: the info icon is visible only when the server sent an
				// explanation. INVISIBLE keeps its space when there is none.
				if(item.canPreReservateGroupClassNowMessage.equals("")){
					imageViewSeeMessage.setVisibility(View.INVISIBLE);
				}else{
					imageViewSeeMessage.setVisibility(View.VISIBLE);
				}
				
				// Esta dentro das pre reservas so que ja nao pode fazer
				viewStateColor.setBackgroundColor(gpGrey);
				
				imageViewSeeMessage.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						new CustomDialog(virtualGymListClassesActivity.getActivity(), 
								context.getString(R.string.group_classes_map_label), 
								item.canPreReservateGroupClassNowMessage)
								.setNegativeLabel(virtualGymListClassesActivity.getActivity().getString(R.string.settings_fragment_4), null)
								.showDialog();
					}
				});
			}
			
			// Se ja tem uma reserva nao mostramos o botao da lista de espera
			linearLayoutWaitingList.setVisibility(View.GONE);
			
			// Se nao tiver reservas a lista de espera 
			if(item.dataRegistoReserva.equals("null")){
				// Without a pre-reservation and with showWaitingListButton set, the waiting-list
				// button is shown. idPreReservasListaEspera 0 means the member is not on the list,
				// so the button offers to join; otherwise it offers to leave. The info icon
				// listener set above is replaced by one with an empty title.
				if(item.showWaitingListButton){
					if(item.canPreReservateGroupClassNowMessage.equals("")){
						imageViewSeeMessage.setVisibility(View.INVISIBLE);
					}else{
						imageViewSeeMessage.setVisibility(View.VISIBLE);
					}
					
					imageViewSeeMessage.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							new CustomDialog(virtualGymListClassesActivity.getActivity(), "", item.canPreReservateGroupClassNowMessage)
								.setNegativeLabel(virtualGymListClassesActivity.getActivity().getString(R.string.settings_fragment_4), null)
								.showDialog();
						}
					});
					
					linearLayoutWaitingList.setVisibility(View.VISIBLE);
					viewStateColor.setBackgroundColor(ContextCompat.getColor(context, R.color.gp_grey));
					if(item.idPreReservasListaEspera == 0){
						textViewWaitingList.setText(enterWaitingList);
						LayoutUtilities.setLeftDrawable(context, textViewWaitingList, R.drawable.icon_in_wait_list, LayoutUtilities.dp2px(context, 15));
					}else{
						textViewWaitingList.setText(leaveWaitingList);
						LayoutUtilities.setLeftDrawable(context, textViewWaitingList, R.drawable.icon_out_wait_list, LayoutUtilities.dp2px(context, 15));
					}
				}
				// The width padding is applied whenever there is no pre-reservation, even when the
				// waiting-list button stays hidden.
				LayoutUtilities.setDynamicPaddingWidthFixedWidth(context, textViewWaitingList, buttonDp);
			}
			
			// Ja esta dentro do periodo de fazer a escolha ?
		    Date currDate = new Date(); 
		    SimpleDateFormat DATE_FORMAT_ONLY_YEAR_MONTH_DAY = new SimpleDateFormat("yyyy-MM-dd");
		    SimpleDateFormat DATE_FORMAT_ONLY_YEAR_MONTH_DAY2 = new SimpleDateFormat("dd-MM-yyyy");
		    Date tmpVazio = new Date();
		    
		    String dataStr = DATE_FORMAT_ONLY_YEAR_MONTH_DAY.format(currDate);
		    
		    try {
		    	tmpVazio = DATE_FORMAT_ONLY_YEAR_MONTH_DAY.parse(dataStr);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
		    
		    // Applies when a block date is present (not "null" or empty) and the member has no
		    // pre-reservation. While today is before that date, a visible reserve button is
		    // swapped for the info icon, whose dialog shows the date as dd-MM-yyyy. On the block
		    // date itself, before() is false and the button stays.
		    if(!item.dataBloqueioPreReservasMobile.equals("null") && !item.dataBloqueioPreReservasMobile.equals("")){
		    	
		    	if(item.dataRegistoReserva.equals("null")){
					try {
			    		Date dataFinal = DATE_FORMAT_ONLY_YEAR_MONTH_DAY.parse(item.dataBloqueioPreReservasMobile);
			    		final String finalDateFinal = DATE_FORMAT_ONLY_YEAR_MONTH_DAY2.format(dataFinal);
			    		
						if (tmpVazio.before(dataFinal)) {
							if(constraintLayoutPreReserves.getVisibility() == View.VISIBLE){
								constraintLayoutPreReserves.setVisibility(View.GONE);
								imageViewSeeMessage.setVisibility(View.VISIBLE);
								
								imageViewSeeMessage.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										new CustomDialog(virtualGymListClassesActivity.getActivity(), "", String.format(context.getString(R.string.custom_list_view_classes_adapter_8),finalDateFinal))
												.setNegativeLabel(virtualGymListClassesActivity.getActivity().getString(R.string.settings_fragment_4), null)
												.showDialog();
									}
								});
							}
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
		    }
		}
		
		// Live booking button handler: it posts the live reservation through reserv, which opens
		// the stream on success.
		OnClickListener clickButton = new OnClickListener() {
			@Override
			public void onClick(View v) {
					reserv(item);
				
			}
			
		};
		
		OnClickListener clickButtonPre = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled at once so a second tap cannot start another pre-reservation. The
				// button is handed to makePreReserve together with the item.
				relativeLayoutButtonReserve.setEnabled(false);
				virtualGymListClassesActivity.makePreReserve(item,relativeLayoutButtonReserve);
			}
		};
		
		
		
		// Joins or leaves the waiting list by the same idPreReservasListaEspera test used for the
		// label.
		OnClickListener clickButtonEspera = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(item.idPreReservasListaEspera == 0){
					virtualGymListClassesActivity.addToWaitingList(item);
				}else{
					virtualGymListClassesActivity.removeFromWaitingList(item);
				}
			}
		};
		
		
		// Asks for confirmation before cancelling. The title joins remove_label with the mode
		// wording. The body formats the lower-cased wording, the class name and the start time
		// shortened to HH:mm; if hora fails to parse, the raw hora is kept.
		OnClickListener clickButtonRemove = new OnClickListener() {
			@Override
			public void onClick(View v) {
				String texto = context.getString(R.string.remove_label);

				if(ConstantsNew.modoPreReserva == 0){
					texto += context.getString(R.string.list_pt_reservations_9);
				}else{
					texto += context.getString(R.string.list_pt_reservations_10);
				}

				String modoReservation3;
				if(ConstantsNew.modoPreReserva == 0){
					modoReservation3 = context.getString(R.string.list_pt_reservations_9);
				}else{
					modoReservation3 = context.getString(R.string.list_pt_reservations_10);
				}
				
				String horaSinal = item.hora;
				
				SimpleDateFormat DATE_FORMAT_HOUR_MINUTS3 = new SimpleDateFormat("HH:mm");
				
				try {
					Date horaSinalDate = DATE_FORMAT_HOUR_MINUTS_curto.parse(item.hora);
					horaSinal = DATE_FORMAT_HOUR_MINUTS3.format(horaSinalDate);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				String remove_reserve_label = String.format(context.getString(R.string.remove_reserve_label), modoReservation3.toLowerCase(), item.nomeAtividade, horaSinal);
				
				final CustomDialog customDialog =
						new CustomDialog(virtualGymListClassesActivity.getActivity(), texto ,remove_reserve_label);
				
				ArrayList<String> labels = new ArrayList<>();
				ArrayList<OnClickListener> actions = new ArrayList<>();
				
				ArrayList<Integer> drawables = new ArrayList<>();
				
				labels.add(virtualGymListClassesActivity.getString(R.string.remove_label));
				drawables.add(R.drawable.solid_button_background_black);
				// Confirm reads the member number at tap time and cancels through
				// desmarcarPreReserva. The dialog closes right away, while the request is still
				// running.
				actions.add(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SharedPreferences prefs = context.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
						desmarcarPreReserva(item.data_atividade, prefs.getString("numSocio", ""), item.id_funcionariosAtividadesGrupo, item);
						
						customDialog.hideDialog();
					}
				});
				
				labels.add(virtualGymListClassesActivity.getString(R.string.cancel));
				drawables.add(R.drawable.solid_button_background_red);
				actions.add(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						customDialog.hideDialog();
					}
				});
				// _construct sets up the dialog with two buttons whose labels, backgrounds and
				// actions are matched by list index.
				customDialog._construct(virtualGymListClassesActivity.getActivity(),  texto, 
						remove_reserve_label, null, null, null, null, 0,labels,drawables,actions);
				customDialog.showDialog();
			}
			
		};


		LinearLayout linearLayoutLiveReserves = (LinearLayout) view.findViewById(R.id.linearLayoutLiveReserves);
		RelativeLayout relativeLayoutLiveReserves = (RelativeLayout) view.findViewById(R.id.relativeLayoutLiveReserves);
		TextView buttonWaitingLive2 = (TextView) view.findViewById(R.id.textViewWaitingLiveReserves);
		// The live button is wired only when the online capacity is non-zero and links exist, and
		// any exception here hides it. Listeners are cleared in the hidden case, so a recycled row
		// cannot trigger a booking for a class it no longer shows.
		try {
			if(Integer.parseInt(item.lotacaoTotalOnline) == 0 || item.liveLinks.size() == 0){
				linearLayoutLiveReserves.setVisibility(View.GONE);
				relativeLayoutLiveReserves.setOnClickListener(null);
			} else {
				linearLayoutLiveReserves.setVisibility(View.VISIBLE);
				relativeLayoutLiveReserves.setOnClickListener(clickButton);
				LayoutUtilities.setLeftDrawable(context, buttonWaitingLive2, R.drawable.icon_live_video_white, LayoutUtilities.dp2px(context, 15));
				LayoutUtilities.setDynamicPaddingWidthFixedWidth(context, buttonWaitingLive2, buttonDp);
			}
		} catch (Exception e){
			linearLayoutLiveReserves.setVisibility(View.GONE);
			relativeLayoutLiveReserves.setOnClickListener(null);
		}
		
		// These listeners are set on every bind, so each recycled row acts on the item it
		// currently shows.
		relativeLayoutWaitingList.setOnClickListener(clickButtonEspera);
		relativeLayoutButtonReserve.setOnClickListener(clickButtonPre);
		relativeLayoutRemoveReserve.setOnClickListener(clickButtonRemove);
		// Tapping elsewhere on the row opens the details fragment with the item as a parcelable
		// and the two waiting-list labels. context must be a MainActivity for the cast.
		view.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Fragment fragment = new VirtualGroupClassesDetailsFragment();
			    Bundle bundle = new Bundle();
			    bundle.putParcelable("item2", item);
			    bundle.putString("enterWaitingList",enterWaitingList);
			    bundle.putString("leaveWaitingList",leaveWaitingList);
			    fragment.setArguments(bundle);
			    
	            ((MainActivity)context).changeFragment(context.getString(R.string.group_classes_details_label),false,fragment);
			    
			}
		});
		
		// Both pre-reservation buttons get the same left icon at a 15 dp size, whichever of them
		// is visible.
		LayoutUtilities.setLeftDrawable(context, textViewButtonReserve, R.drawable.icon_pre_reserve_white, LayoutUtilities.dp2px(context, 15));
		LayoutUtilities.setLeftDrawable(context, textViewRemoveReserve, R.drawable.icon_pre_reserve_white, LayoutUtilities.dp2px(context, 15));
		
		final LinearLayout relativeLayoutAutoReserve = (LinearLayout) view.findViewById(R.id.linearLayoutAutoReserve);
		final RelativeLayout relativeLayoutAutoReserve2 = (RelativeLayout) view.findViewById(R.id.relativeLayoutAutoReserve);
		final TextView textViewAutoReserve = (TextView) view.findViewById(R.id.textViewAutoReserve);
		
		// showAutoReserveButton 1 shows the in label, 2 shows the out label, and other values hide
		// the link and drop its listener. The label is wrapped in <u> and parsed as HTML, so any
		// markup in the label text is also interpreted.
		if(item.showAutoReserveButton != 1 && item.showAutoReserveButton != 2){
			relativeLayoutAutoReserve2.setOnClickListener(null);
			relativeLayoutAutoReserve.setVisibility(View.GONE);
		} else {
			relativeLayoutAutoReserve.setVisibility(View.VISIBLE);
			if(item.showAutoReserveButton == 1){
				textViewAutoReserve.setText(Html.fromHtml("<u>"+item.autoReserveButtonInLabel+"</u>"));
				LayoutUtilities.setLeftDrawable(context, textViewAutoReserve, R.drawable.turma_entrar, LayoutUtilities.dp2px(context, 15));
			} else if(item.showAutoReserveButton == 2){
				textViewAutoReserve.setText(Html.fromHtml("<u>"+item.autoReserveButtonOutLabel+"</u>"));
				LayoutUtilities.setLeftDrawable(context, textViewAutoReserve, R.drawable.turma_sair, LayoutUtilities.dp2px(context, 15));
			}
			
			relativeLayoutAutoReserve2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					subrescribeClasse(item);
				}
			});
		}
		
		
	    
		return view;

	}
	
    /**
     * Books a live place for the item (modoReserva 2, desktop 0). When the server returns success
     * 1 it opens the item's live links; any other flag shows the server's message. On a bad token
     * the item is stored in itemToReload so onTokenChange can repeat this call.
     */
    private void reserv(final ClassesItem item) {
    	customProgres.showProgress(context,context.getString(R.string.wait_progress_dialog_message) ,true);

        JSONObject request =  new JSONObject();
        
        SharedPreferences prefs = context.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
		try {
        	request.put("data_atividade",item.data_atividade);
        	request.put("idFuncionariosAtividadesGrupo", item.id_funcionariosAtividadesGrupo);
        	request.put("numSocio", prefs.getString("numSocio", ""));
        	request.put("desktop", 0);
        	// The member number and class keys follow the same shared-preference and field sources
        	// as the cancel request, so both calls identify the same class occurrence.
        	request.put("modoReserva", 2);
        	
		} catch (JSONException e) {
			e.printStackTrace();
		}

	    StringEntity entity = new StringEntity(request.toString(),"UTF-8");

	    
	    RestClient.currentToken = context.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");;
	    RestClient.postJson(context,Constants.BASE_URL,"apiGroupClasses.php?method=addReservationOfClientToActivityGroupClassesOnLive",entity,new AsyncHttpResponseHandler() {
	    	@Override
	        public void onSuccess(int responseCode, Header[] headers,byte[] responseBody) {
	    		
	    		String response = "";
	    		customProgres.hideProgress();
	    		
	            try {
	            	response = new String(responseBody,"UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
	            
	            try{
            		JSONObject tmp = new JSONObject(response);
            		if(tmp.has("status")){
            			// Same status check as in subrescribeClasse, but here the item is stored
            			// so the booking can be retried.
            			if(tmp.getInt("status") <200 || tmp.getInt("status") >299){
            				mAccessTokenUtilities = AccessTokenUtilities.getInstance();
            	            mAccessTokenUtilities.registerObserver(CustomListViewClassesAdapter.this);
            	            
    						itemToReload = item;
            	            
            	    		((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken((MainActivity)context,context,customProgres);
            	    		
            	    		return;
            			}
            		}
            	}catch(JSONException e){
            		e.printStackTrace();
            	}
	            
	        	try {
	        		JSONObject jsonResponse = new JSONObject(response);
	        		
	            	// The flag arrives as a string. A missing key or non-numeric value falls to
	            	// the catch and the generic message.
	            	int success = Integer.parseInt(jsonResponse.getString("successAddReservationOfClientToActivityGroupClassesOnLive"));
	            	    
	            	if(success == 1){
	            		openLive(item);
	            	}else{
	            		showAlertDialogMessage("", jsonResponse.getString("messageAddReservationOfClientToActivityGroupClassesOnLive"));
	            	}
	            	
	        	} catch (Exception e) {
	        		e.printStackTrace();
	        		showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
	        	}
	            
	        }

	        @Override
	        public void onFailure(int responseCode, Header[] headers,
						byte[] body, Throwable error){
	        	customProgres.hideProgress();
				showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
	        }
		});

	    
	}
 
		/**
		 * Cancels the member's pre-reservation for one class occurrence, identified by date and
		 * id_funcionariosAtividadesGrupo. On a bad token all four arguments are saved so
		 * onTokenChange can repeat the call with the same values.
		 */
		private void desmarcarPreReserva(String data_atividade, String numSocio, String idfuncionariosAtividadesGrupo, ClassesItem item) {
			customProgres.showProgress(context,context.getString(R.string.wait_progress_dialog_message) ,true);
			
			JSONObject params = new JSONObject();
			StringEntity stringEntity = null;

			try {
				params.put("data_atividade", data_atividade);
				params.put("fk_numSocio", numSocio);
				params.put("idFuncionariosAtividadesGrupo", idfuncionariosAtividadesGrupo);
				stringEntity = new StringEntity(params.toString(), Consts.UTF_8);
			} catch (Exception e) {
				e.printStackTrace();
			}

			
		    RestClient.currentToken = context.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");;
	        RestClient.postJson(context,Constants.BASE_URL,"apiGroupClasses.php?method=uncheckPreReservationOfClientToActivityGroupClasses",stringEntity,new AsyncHttpResponseHandler() {
	        	@Override
	            public void onSuccess(int responseCode, Header[] headers,byte[] responseBody) {

		    		String response = "";
	        		
	                try {
	                	response = new String(responseBody,"UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
	                
	                try{
	            		JSONObject tmp = new JSONObject(response);
	            		if(tmp.has("status")){
	            			// The progress dialog is not hidden on this path; it is passed on to
	            			// generateAccessToken.
	            			if(tmp.getInt("status") <200 || tmp.getInt("status") >299){
	            				mAccessTokenUtilities = AccessTokenUtilities.getInstance();
	            	            mAccessTokenUtilities.registerObserver(CustomListViewClassesAdapter.this);
	            	            
	        					data_atividadeToReload = data_atividade;
	        					numSocioToReload = numSocio;
	        					idfuncionariosAtividadesGrupoToReload = idfuncionariosAtividadesGrupo;
	        					itemToReload = item;
	        					
	            	    		((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken((MainActivity)context,context,customProgres);
	            	    		
	            	    		return;
	            			}
	            		}
	            	}catch(JSONException e){
	            		e.printStackTrace();
	            	}
		            
		        	try {
		        		JSONObject jsonResponse = new JSONObject(response);
		        		
		            	int success = Integer.parseInt(jsonResponse.getString("successUncheckPreReservationOfClientToActivityGroupClasses"));
		            	    
		            	if(success == 1){
							customProgres.hideProgress();
		            		
		            		// Marks the local item as unreserved before the refresh, so a rebind
		            		// before new data arrives already shows no pre-reservation.
		            		item.setDataRegistoReserva("null");
		            		virtualGymListClassesActivity.getAllClasses(idGinasio);
		            	} else {
		            		customProgres.hideProgress();
		            		// A server message is shown with its title. If "title" is missing,
		            		// getString throws and the catch shows the generic text instead.
		            		if(jsonResponse.has("message")){
		            			showAlertDialogMessage(jsonResponse.getString("title"),jsonResponse.getString("message"));
		            		} else {
		            			showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
		            		}
		            		
		            	}
		            	
		        	} catch (Exception e) {
		        		e.printStackTrace();
		        		customProgres.hideProgress();
		        		showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
		        	}
		            
		        }

		        @Override
		        public void onFailure(int responseCode, Header[] headers,
							byte[] body, Throwable error){
		        	customProgres.hideProgress();
					showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
		        }
			});

		}
		
	    /**
	     * Rebuilds items from the list under key position using filter ids 1 (favourite / not
	     * favourite), 3 (activity groups) and 4 (in progress / upcoming / ended). The header
	     * markers are then cleared and notifyDataSetChanged redraws the list.
	     */
	    public void filter(int position,ArrayList<Filter> filters) {
	    	
	    	// Counts the selected group entries. Zero means no group filter is active, and then
	    	// every group id is accepted.
	    	int isGroupFilterActive = 0;
	    	
	    	// Defaults used when a filter is absent: both favourite states, in-progress and
	    	// upcoming classes are shown, and ended classes are hidden.
	    	boolean isFavorite = true;
	    	boolean isNotFavorite = true;
	    	boolean inProgress = true;
	    	boolean upcoming = true;
	    	boolean ended = false;
	    	
			ArrayList<Integer> idsSelected = new ArrayList<>();
			
			for (Filter filter : filters) {
				if(filter.id == 3){
					for (FilterItem filterItem : filter.filterItems) {
						if(filterItem.selected == true){
							isGroupFilterActive++;
						}
					}
				}
			}
			
			for (Filter filter : filters) {
				if(filter.id == 1){
					for (FilterItem filterItem : filter.filterItems) {
						if(filterItem.id == 1){
							isFavorite = filterItem.selected;
						}
						if(filterItem.id == 2){
							isNotFavorite = filterItem.selected;
						}
					}
				}
				
				if(filter.id == 3){
					for (FilterItem filterItem : filter.filterItems) {
						// Example: groups 5 (selected) and 7 (not selected) give idsSelected [5].
						// With neither selected, the result is [5, 7].
						if(filterItem.selected || (isGroupFilterActive == 0)){
							idsSelected.add(filterItem.id);
						}
					}
				}
				
				if(filter.id == 4){
					for (FilterItem filterItem : filter.filterItems) {
						if(filterItem.id == 1){
							inProgress = filterItem.selected;
						}
						if(filterItem.id == 2){
							upcoming = filterItem.selected;
						}
						if(filterItem.id == 3){
							ended = filterItem.selected;
						}
					}
				}
			}
			
			// Unticking both favourite choices would hide every row, so it is treated as no
			// favourite filter.
			if(!isFavorite && !isNotFavorite){
				isFavorite = true;
				isNotFavorite = true;
			}

			SimpleDateFormat DATE_FORMAT_FULL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date currDate2 = null; 
			try {
				currDate2 = DATE_FORMAT_FULL.parse(virtualGymListClassesActivity.currDateTime+":00");
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			
			items = new ArrayList<>();
			this.position = position;
			// A missing key gives null and the loop below throws, so position must match a key of
			// arraylist.
			ArrayList<ClassesItem> list = arraylist.get(""+this.position);
			
			for (int i = 0, len = list.size(); i<len; ++i) {
				ClassesItem item = list.get(i);
				
				boolean isFilterGroupNowOk = false;
				boolean isFilterGroupUpcomingOk = false;
				boolean isFilterGroupPastOk = false;
				
					if(currDate2 != null){
						try {
							// A class whose end is before now is past, one whose start is after
							// now is upcoming, and any other is in progress. Example: now 10:00,
							// start 09:30, duration 45 gives end 10:15, which is not before now,
							// and a start that is not after now, so the class is in progress.
							Date classeDate = DATE_FORMAT_FULL.parse(item.data_atividade+" "+item.hora);
							Calendar classeDateStart = Calendar.getInstance();
							classeDateStart.setTime(classeDate);
							
							Calendar classeDateEnd = Calendar.getInstance();
							classeDateEnd.setTime(classeDate);
							classeDateEnd.add(Calendar.MINUTE, Integer.parseInt(item.duracao));
							
							if(classeDateEnd.getTime().before(currDate2)){
								isFilterGroupPastOk = true;
							}else{
								if(classeDateStart.getTime().after(currDate2)){
									isFilterGroupUpcomingOk = true;
								}else{
									isFilterGroupNowOk = true;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							isFilterGroupNowOk = true;
							isFilterGroupUpcomingOk = true;
							isFilterGroupPastOk = true;
						}
					}else{
						isFilterGroupNowOk = true;
						isFilterGroupUpcomingOk = true;
						isFilterGroupPastOk = true;
					}
				
				// A row must pass all three tests. favoritos values other than "1" and "0" never
				// pass the first one.
				if(
					   (
						   (
							   item.favoritos.equals("1") 
							   && isFavorite
						   ) || (
							   item.favoritos.equals("0") 
							   && isNotFavorite
						   )
						   
					   ) && (idsSelected.contains(item.id_AtividadesGrupo)
					   ) && (
						   (isFilterGroupNowOk && inProgress)
						   || (isFilterGroupUpcomingOk && upcoming)
						   || (isFilterGroupPastOk && ended)
					   )
					) {
					items.add(item);
				}
			}
			
			items2 = new ArrayList<>();
		   	this.position = position;
			
		   	// items2 is left holding the whole unfiltered list for the new position.
		   	items2 = list;
		   	
		   	// The markers are cleared so section titles go to the first matching rows of the new
		   	// list.
		   	reservedLabelAdded = "";
		   	moreReservedLabelAdded  = "";
		   	recomendedLabelAdded  = "";
		   	otherClassesLabelAdded = "";
			
			notifyDataSetChanged();
	    }
	    
		/**
		 * Shows a dialog on the activity's Activity with a single settings_fragment_4 button that
		 * has no listener of its own.
		 */
		private void showAlertDialogMessage(String title, String message) {
			new CustomDialog(virtualGymListClassesActivity.getActivity(), title ,message)
					.setNegativeLabel(virtualGymListClassesActivity.getActivity().getString(R.string.settings_fragment_4), null)
					.showDialog();
		}

		@Override
		public void onTokenChange(Integer token_state) {
			if(token_state == 1){
				if(data_atividadeToReload != null && numSocioToReload != null && idfuncionariosAtividadesGrupoToReload != null && itemToReload != null){
					desmarcarPreReserva(data_atividadeToReload, numSocioToReload, idfuncionariosAtividadesGrupoToReload, itemToReload);
					data_atividadeToReload = null;
					numSocioToReload = null;
					idfuncionariosAtividadesGrupoToReload = null;
					itemToReload = null;
				} else if(itemToReload != null){
					reserv(itemToReload);
				}
			} else {
				((MainActivity)context).logout();
			}
			
			// Cleared after every outcome, so a later renewal caused by another request does not
			// replay this one.
			data_atividadeToReload = null;
			numSocioToReload = null;
			idfuncionariosAtividadesGrupoToReload = null;
			itemToReload = null;
		}
}
