/*
 * Menu for Bluetooth games: it checks for an adapter, asks the system to turn Bluetooth on, lists
 * bonded devices and opens GameActivity in host or join mode. Each time the screen resumes with
 * Bluetooth on, the list is rebuilt. A refusal to enable shows a toast, and a later host or join
 * tap asks again before any game screen opens.
 */
package com.lanroro.andybray.halatafl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Bluetooth game menu: host a game, or join a game on one of the paired devices. Bluetooth is
 * turned on first, because the game screen needs it on.
 */
public class TwoPlayerBluetoothActivity extends AppCompatActivity {

    /**
     * Request code that lets onActivityResult tell the enable prompt's result apart from others.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Filled in the same order as the names given to the list adapter, so a tapped row's position
     * is also an index into this list.
     */
    private List<BluetoothDevice> devices = new ArrayList<>();
    private ListView listDevices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_two_player_bluetooth);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {   // no Bluetooth on this device
            Utils.showToastLong(this, getString(R.string.bt_not_enabled));
            // Return right after finish() because the code below uses the adapter, which is null
            // here.
            finish();
            return;
        }

        findViewById(R.id.imageBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.btnHost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startGame(GameCommsBaseActivity.HOST_MODE, null);
            }
        });

        listDevices = (ListView) findViewById(R.id.listDevices);
        listDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startGame(GameCommsBaseActivity.JOIN_MODE, devices.get(position));
            }
        });

        // With Bluetooth off the system prompt opens now; the list is filled later, by onResume,
        // once it is on.
        if (!bluetoothAdapter.isEnabled())
            requestEnable();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    protected void onResume() {
        // The paired devices are listed again on each return, as the user may have paired one.
        super.onResume();

        if (bluetoothAdapter.isEnabled())
            showPairedDevices();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // onResume follows and lists the devices if Bluetooth was turned on
        if (requestCode == REQUEST_ENABLE_BT && !bluetoothAdapter.isEnabled())
            Utils.showToastLong(this, getString(R.string.bt_not_enabled));
    }

    private void requestEnable() {
        // The answer arrives in onActivityResult under REQUEST_ENABLE_BT; the user may decline.
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
    }

    private void showPairedDevices() {
        // Cleared first so that repeated resumes do not list the same devices twice.
        devices.clear();
        List<String> names = new ArrayList<>();
        Set<BluetoothDevice> bonded = bluetoothAdapter.getBondedDevices();
        if (bonded != null) {
            for (BluetoothDevice device : bonded) {
                devices.add(device);
                // Falls back to the hardware address when a device gives no name, so every row has
                // a label.
                names.add(device.getName() != null ? device.getName() : device.getAddress());
            }
        }
        // A new adapter each time replaces the old rows rather than adding to them.
        listDevices.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));

        // An empty list only shows a toast; hosting is still possible.
        if (devices.isEmpty())
            Utils.showToastLong(this, getString(R.string.bt_no_paired));
    }

    /**
     * btGameMode is HOST_MODE or JOIN_MODE; device is null for a host, which waits for a guest
     * instead of connecting.
     */
    private void startGame(int btGameMode, BluetoothDevice device) {
        // The game screen throws if Bluetooth is off, so ask again instead of opening it
        if (!bluetoothAdapter.isEnabled()) {
            requestEnable();
            return;
        }

        Intent intent = new Intent(this, GameActivity.class);
        intent.putExtra(GameCommsBaseActivity.EXTRA_PLAYER_MODE, GameCommsBaseActivity.TWO_PLAYER_BLUETOOTH);
        intent.putExtra(GameCommsBaseActivity.EXTRA_BT_GAME_MODE, btGameMode);
        // Only a join carries the device extra; the host's intent has none.
        if (device != null)
            intent.putExtra(GameCommsBaseActivity.EXTRA_BLUETOOTH_DEVICE, device);
        startActivity(intent);
    }
}
