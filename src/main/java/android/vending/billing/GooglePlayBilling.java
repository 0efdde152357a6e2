package android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/* Небольшая обертка над Google Play Billing API. */
public final class GooglePlayBilling {
    private static final String TAG = "GooglePlayBilling";

    /**
     * Request code handed to launchPurchaseFlow; the host activity's onActivityResult should pass
     * its results to ProcessActivityResult.
     */
    private static final int RC_REQUEST = 10001;

    // Нужно вывод в logcat логов по работе с встроенными покупками Google Play
    private boolean gpDebugLog = true;

    // Удачно прошел запрос к серверу Google на инициализации платежной системы
    private boolean mIsInited = false;

    // Покупки, которые нужно обработать
    private List<Purchase> _purchases = new ArrayList<Purchase>();

    // Объект Google Play для работы с платежной системой
    private IabHelper mHelper;

    // Listener Unity объекта, чтобы отправить ему информацию о случившемся
    private GooglePlayBillingListener mListener;

    // Контекст Unity активити, для запуска диалога с покупкой
    private Activity mActivity;

    public GooglePlayBilling(Activity pActivity, GooglePlayBillingListener pListener){
        mActivity = pActivity;
        mListener = pListener;

        // The helper must exist before Init, because startSetup is called on it, and logging is
        // set first so setup messages follow the flag.
        mHelper = new IabHelper(mActivity);
        mHelper.enableDebugLogging(gpDebugLog);
        Init();

        logDebug("GooglePlay billing instance was created.");
    }

    // Возвращаем возможно ли совершать покупки
    public boolean CanMakePurchases(){
        // Becomes true only when the setup listener reports success; it stays false after a failed
        // setup and Destroy does not reset it.
        return mIsInited;
    }

    public boolean AsyncInProgress(){
        // Reports false once Destroy has cleared the helper.
        return mHelper != null && mHelper.mAsyncInProgress;
    }

    // Загрузка информации о товарах и покупках
    public void LoadInventory(final String[] pSkuLoadList){
        // Before setup succeeds this returns without calling the listener, so the caller gets no
        // result at all.
        if (!mIsInited) {
            return;
        }

        // Обработка списка надлежащих продуктов и покупок
        IabHelper.QueryInventoryFinishedListener mGotInventoryListener =
                new IabHelper.QueryInventoryFinishedListener() {
                    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                        logDebug("Query inventory finished.");

                        // Возможно пропала связь с игрой
                        if (mHelper == null) return;

                        // Результат запроса неудачен
                        if (result.isFailure()) {
                            logError("LoadInventory failed: " + result.getMessage());
                            if (mListener != null) mListener.onInventoryLoadFailed(result.getResponse(), result.getMessage()); // возвращаем в Unity код ошибки
                            return;
                        }

                        logDebug("Query inventory was successful.");

                        // Запрос инвентаря удачен
                        _purchases = inventory.getAllPurchases();
                        // The stored purchase list was just replaced with this inventory's, so
                        // ConsumeItem searches only these purchases and any added later.
                        if (mListener != null) mListener.onInventoryLoadSuccess(inventory); // возвращаем в Unity результат запроса
                    }
                };

        logDebug("Querying inventory...");
        // A null SKU array throws here from Arrays.asList.
        mHelper.queryInventoryAsync(true, Arrays.asList(pSkuLoadList), mGotInventoryListener);
    }

    public boolean ProcessActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false before setup succeeds, so the caller handles the result itself.
        if (!mIsInited) {
            return false;
        }

        if (mHelper != null) {
            return mHelper.handleActivityResult(requestCode, resultCode, data);
        }

        return false;
    }

    // Совершение покупки
    public void PurchaseItem(String item, String extraData, String requestBody){
        logDebug("Start purchase:" + item + " and payload: " + extraData + " and accountId: " + requestBody);
        mHelper.launchPurchaseFlow(mActivity, item, RC_REQUEST, mPurchaseFinishedListener, extraData, requestBody);
    }

    // Потребление некоторого продукта
    public void ConsumeItem(String item){
        Purchase purchase = null;

        logDebug("Start consume " + item);

        // Поиск покупки для потребления
        for (Purchase _purchase : _purchases) {
            // Null entries are skipped and the first purchase with a matching SKU is the one
            // consumed.
            if (_purchase != null && _purchase.getSku().equals(item)) {
                purchase = _purchase;
                break;
            }
        }

        if (purchase == null) {
            logWarn("Cant find item for consume");
            // -1000 is a local code, not a billing response, meaning no stored purchase matched
            // the SKU.
            if (mListener != null) mListener.onConsumeFailed(-1000, "Cant find item with id: " + item + " for consume"); // возвращаем в Unity код ошибки
            return;
        }

        // Получили необходимые данные и можем начинать потребление
        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
    }

    public void Destroy(){
        logDebug("destroying...");
        if (mHelper != null)  {
            // With the helper cleared, pending callbacks see null and return without notifying the
            // listener.
            mHelper.dispose();
            mHelper = null;
        }
    }

    // Инициализация платежной системы
    private void Init(){
        IabHelper.OnIabSetupFinishedListener mGotSetupListener = new IabHelper.OnIabSetupFinishedListener(){
            public void onIabSetupFinished(IabResult result){
                logDebug("Setup finished.");

                // Возможно пропала связь с игрой
                if (mHelper == null) return;

                // Настройка не удалась
                if (result.isFailure()) {
                    logWarn("Problem setting up in-app billing: " + result);
                    if (mListener != null) mListener.onBillingInitFailed(result.getResponse(), result.getMessage()); // возвращаем в Unity код ошибки
                    return;
                }

                logDebug("Setup successful");
                // Готово, можно продавать
                mIsInited = true;
                // The flag is set before notifying, so the listener may call LoadInventory
                // straight away.
                if (mListener != null) mListener.onBillingInitSuccess(); // возвращаем в Unity результат
            }
        };

        // Setup completes asynchronously; until its listener succeeds, LoadInventory and
        // ProcessActivityResult do nothing.
        mHelper.startSetup(mGotSetupListener);
    }

    public void EnableDebugLogging(boolean pValue){
        gpDebugLog = pValue;
        // logDebug reads the flag on every call, so the change applies immediately here as well as
        // in the helper.
        if (mHelper != null) mHelper.enableDebugLogging(gpDebugLog);
    }

    // Обработка результата покупки
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            logDebug("Purchase finished: " + result + ", purchase: " + purchase);

            // Возможно пропала связь с игрой
            if (mHelper == null) return;

            if (result.isFailure()) {
                logError("Error purchasing: " + result);
                if (mListener != null) mListener.onPurchaseFailed(result.getResponse(), result.getMessage()); // возвращаем результат в Unity
                return;
            } else {
                logDebug("Purchase successful.");
                // Stored so ConsumeItem can find the purchase without reloading the inventory.
                _purchases.add(purchase);
                if (mListener != null) mListener.onPurchaseSuccess(purchase); //возвращаем покупки для обработки в Unity
                return;
            }
        }
    };

    // Обработка потребления продуктов
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    logDebug("Consumption finished. Purchase: " + purchase + ", result: " + result);

                    // Возможно пропала связь с игрой
                    if (mHelper == null) return;

                    logDebug("Consume Purchase info - " + purchase.toString());
                    logDebug("Signature:" + purchase.getSignature());
                    logDebug("Consume IabResult info - " + result.toString());

                    // Потребление неудачно
                    if (result.isFailure()) {
                        logError("Error while consuming: " + result);
                        if (mListener != null) mListener.onConsumeFailed(result.getResponse(), result.getMessage()); // возвращаем в Unity код ошибки
                        return;
                    }
                    logDebug("Consumption successful.");
                    // Drops the consumed purchase from the list that ConsumeItem searches.
                    _purchases.remove(purchase);
                    if (mListener != null) mListener.onConsumeSuccess(purchase); // возвращаем в Unity результат
                }
            };

    private void logDebug(String msg) {
        if (gpDebugLog) Log.d(TAG, msg);
    }

    private void logError(String msg) {
        // Errors and warnings are logged whatever gpDebugLog is set to.
        Log.e(TAG, "GooglePlay In-app billing error: " + msg);
    }

    private void logWarn(String msg) {
        Log.w(TAG, "GooglePlay In-app billing warning: " + msg);
    }

}
