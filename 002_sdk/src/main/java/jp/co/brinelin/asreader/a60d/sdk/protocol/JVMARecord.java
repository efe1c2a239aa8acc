/*
 * Carries one record as text: its identifying code, record length, item digit count and item
 * values, each stored as given, with no parsing or checks.
 */
package jp.co.brinelin.asreader.a60d.sdk.protocol;

import java.util.List;

public class JVMARecord {
         //4byte データ識別コード
         private String identifyingCode;
         
         //2byte RECの長さ
         private String recordLength;
         
         //1byte データ項目桁数
         private String itemDigitNumber;
         
         //データ項目① ～   nbyets データ項目
         private List<String> items;
         
         /**
          * Leaves items null until setItems is called; the four-argument constructor sets every
          * field at once.
          */
         public JVMARecord(String identifyingCode, String recordLength, String itemDigitNumber) {
                   this.identifyingCode = identifyingCode;
                   this.recordLength = recordLength;
                   this.itemDigitNumber = itemDigitNumber;
         }
         
         public JVMARecord(String identifyingCode, String recordLength, String itemDigitNumber, List<String> items) {
                   this.identifyingCode = identifyingCode;
                   this.recordLength = recordLength;
                   this.itemDigitNumber = itemDigitNumber;
                   this.items = items;
         }

         public String getIdentifyingCode() {
                   return identifyingCode;
         }

         public String getRecordLength() {
                   return recordLength;
         }

         public String getItemDigitNumber() {
                   return itemDigitNumber;
         }

         public List<String> getItems() {
                   return items;
         }

         /**
          * Keeps the caller's list reference rather than a copy, so later changes to that list
          * show through getItems.
          */
         public void setItems(List<String> items) {
                   this.items = items;
         }
}
