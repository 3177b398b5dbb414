<?xml version="1.0" encoding="UTF-8"?>
<galrilio>
  <galrilio_product_list>
    <cover_range id="8x8^H" type="hard"><range_info range="16" width="1600" height="800"/><range_info range="18" width="1600" height="800"/></cover_range>
    <cover_range id="8x8^S" type="soft"><range_info range="16" width="1600" height="800"/><range_info range="18" width="1600" height="800"/></cover_range>
    <cover_range id="6x6^H" type="hard"><range_info range="16" width="1200" height="600"/><range_info range="18" width="1200" height="600"/></cover_range>
    <cover_range id="6x6^S" type="soft"><range_info range="16" width="1200" height="600"/><range_info range="18" width="1200" height="600"/></cover_range>
    <cover_range id="7x5^H" type="hard"><range_info range="16" width="1400" height="500"/><range_info range="18" width="1400" height="500"/></cover_range>
    <cover_range id="7x5^S" type="soft"><range_info range="16" width="1400" height="500"/><range_info range="18" width="1400" height="500"/></cover_range>
    <cover_range id="10x8^H" type="hard"><range_info range="16" width="2000" height="800"/><range_info range="18" width="2000" height="800"/></cover_range>
    <cover_range id="10x8^S" type="soft"><range_info range="16" width="2000" height="800"/><range_info range="18" width="2000" height="800"/></cover_range>
    <cover_range id="10x10^H" type="hard"><range_info range="16" width="2000" height="1000"/><range_info range="18" width="2000" height="1000"/></cover_range>
    <cover_range id="10x10^S" type="soft"><range_info range="16" width="2000" height="1000"/><range_info range="18" width="2000" height="1000"/></cover_range>
    <cover_crop><cover_crop_info id="8x8^H" left="0" right="0" top="0" bottom="0"/></cover_crop>
    <leather_cover>
      <version>1</version>
      <cover_info name="black" code="blk" compose="black" btn_on="https://app.photobook.example/download/galrilio_v2/preview/leather_on.jpg" btn_off="https://app.photobook.example/download/galrilio_v2/preview/leather_off.jpg">
        <size_info size="8x8" type="L" thumb="https://app.photobook.example/download/galrilio_v2/preview/leather_on.jpg" xml="leather_8x8.jpg" xml_thumb="leather_8x8_thumb.jpg"/>
        <size_info size="6x6" type="L" thumb="https://app.photobook.example/download/galrilio_v2/preview/leather_on.jpg" xml="leather_8x8.jpg" xml_thumb="leather_8x8_thumb.jpg"/>
        <size_info size="7x5" type="L" thumb="https://app.photobook.example/download/galrilio_v2/preview/leather_on.jpg" xml="leather_8x8.jpg" xml_thumb="leather_8x8_thumb.jpg"/>
        <size_info size="10x8" type="L" thumb="https://app.photobook.example/download/galrilio_v2/preview/leather_on.jpg" xml="leather_8x8.jpg" xml_thumb="leather_8x8_thumb.jpg"/>
        <size_info size="10x10" type="L" thumb="https://app.photobook.example/download/galrilio_v2/preview/leather_on.jpg" xml="leather_8x8.jpg" xml_thumb="leather_8x8_thumb.jpg"/>
      </cover_info>
    </leather_cover>
    <product>
      <delegate_img hard_cover_img="https://app.photobook.example/download/galrilio_v2/preview/cover_8x8.jpg" soft_cover_img="https://app.photobook.example/download/galrilio_v2/preview/cover_8x8.jpg"/>
      <book_type>galrilio</book_type>
      <book_form>square</book_form>
      <book_size>8x8</book_size>
      <version>1</version>
      <size>1</size>
      <name>Basic</name>
      <book_content>basic</book_content>
      <category_code>basic</category_code>
      <need_img>16</need_img>
      <item type="cover" size="8x8^H" sort="0" background_xml="cover_8x8.xml" layout_xml="cover_layout_8x8.xml" deco_xml="" thumb="cover_8x8.jpg"/>
      <item type="cover" size="8x8^S" sort="0" background_xml="cover_8x8.xml" layout_xml="cover_layout_8x8.xml" deco_xml="" thumb="cover_8x8.jpg"/>
      <item type="page" size="8x8" sort="1" background_xml="page_8x8.xml" layout_xml="page_layout_8x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="8x8" sort="2" background_xml="page2_8x8.xml" layout_xml="page_layout_8x8.xml" deco_xml="" thumb="page2_8x8.jpg"/>
      <item type="page" size="8x8" sort="3" background_xml="page_8x8.xml" layout_xml="page_layout_8x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="8x8" sort="4" background_xml="page_8x8.xml" layout_xml="page_layout_8x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="8x8" sort="5" background_xml="page_8x8.xml" layout_xml="page_layout_8x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="8x8" sort="6" background_xml="page_8x8.xml" layout_xml="page_layout_8x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="8x8" sort="7" background_xml="page_8x8.xml" layout_xml="page_layout_8x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="8x8" sort="8" background_xml="page_8x8.xml" layout_xml="page_layout_8x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="8x8" sort="9" background_xml="page_8x8.xml" layout_xml="page_layout_8x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
    </product>
    <product>
      <delegate_img hard_cover_img="https://app.photobook.example/download/galrilio_v2/preview/cover_8x8.jpg" soft_cover_img="https://app.photobook.example/download/galrilio_v2/preview/cover_8x8.jpg"/>
      <book_type>galrilio</book_type>
      <book_form>square</book_form>
      <book_size>6x6</book_size>
      <version>1</version>
      <size>1</size>
      <name>Basic</name>
      <book_content>basic</book_content>
      <category_code>basic</category_code>
      <need_img>16</need_img>
      <item type="cover" size="6x6^H" sort="0" background_xml="cover_6x6.xml" layout_xml="cover_layout_6x6.xml" deco_xml="" thumb="cover_8x8.jpg"/>
      <item type="cover" size="6x6^S" sort="0" background_xml="cover_6x6.xml" layout_xml="cover_layout_6x6.xml" deco_xml="" thumb="cover_8x8.jpg"/>
      <item type="page" size="6x6" sort="1" background_xml="page_6x6.xml" layout_xml="page_layout_6x6.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="6x6" sort="2" background_xml="page_6x6.xml" layout_xml="page_layout_6x6.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="6x6" sort="3" background_xml="page_6x6.xml" layout_xml="page_layout_6x6.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="6x6" sort="4" background_xml="page_6x6.xml" layout_xml="page_layout_6x6.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="6x6" sort="5" background_xml="page_6x6.xml" layout_xml="page_layout_6x6.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="6x6" sort="6" background_xml="page_6x6.xml" layout_xml="page_layout_6x6.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="6x6" sort="7" background_xml="page_6x6.xml" layout_xml="page_layout_6x6.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="6x6" sort="8" background_xml="page_6x6.xml" layout_xml="page_layout_6x6.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="6x6" sort="9" background_xml="page_6x6.xml" layout_xml="page_layout_6x6.xml" deco_xml="" thumb="page_8x8.jpg"/>
    </product>
    <product>
      <delegate_img hard_cover_img="https://app.photobook.example/download/galrilio_v2/preview/cover_8x8.jpg" soft_cover_img="https://app.photobook.example/download/galrilio_v2/preview/cover_8x8.jpg"/>
      <book_type>galrilio</book_type>
      <book_form>landscape</book_form>
      <book_size>7x5</book_size>
      <version>1</version>
      <size>1</size>
      <name>Basic</name>
      <book_content>basic</book_content>
      <category_code>basic</category_code>
      <need_img>16</need_img>
      <item type="cover" size="7x5^H" sort="0" background_xml="cover_7x5.xml" layout_xml="cover_layout_7x5.xml" deco_xml="" thumb="cover_8x8.jpg"/>
      <item type="cover" size="7x5^S" sort="0" background_xml="cover_7x5.xml" layout_xml="cover_layout_7x5.xml" deco_xml="" thumb="cover_8x8.jpg"/>
      <item type="page" size="7x5" sort="1" background_xml="page_7x5.xml" layout_xml="page_layout_7x5.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="7x5" sort="2" background_xml="page_7x5.xml" layout_xml="page_layout_7x5.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="7x5" sort="3" background_xml="page_7x5.xml" layout_xml="page_layout_7x5.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="7x5" sort="4" background_xml="page_7x5.xml" layout_xml="page_layout_7x5.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="7x5" sort="5" background_xml="page_7x5.xml" layout_xml="page_layout_7x5.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="7x5" sort="6" background_xml="page_7x5.xml" layout_xml="page_layout_7x5.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="7x5" sort="7" background_xml="page_7x5.xml" layout_xml="page_layout_7x5.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="7x5" sort="8" background_xml="page_7x5.xml" layout_xml="page_layout_7x5.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="7x5" sort="9" background_xml="page_7x5.xml" layout_xml="page_layout_7x5.xml" deco_xml="" thumb="page_8x8.jpg"/>
    </product>
    <product>
      <delegate_img hard_cover_img="https://app.photobook.example/download/galrilio_v2/preview/cover_8x8.jpg" soft_cover_img="https://app.photobook.example/download/galrilio_v2/preview/cover_8x8.jpg"/>
      <book_type>galrilio</book_type>
      <book_form>landscape</book_form>
      <book_size>10x8</book_size>
      <version>1</version>
      <size>1</size>
      <name>Basic</name>
      <book_content>basic</book_content>
      <category_code>basic</category_code>
      <need_img>16</need_img>
      <item type="cover" size="10x8^H" sort="0" background_xml="cover_10x8.xml" layout_xml="cover_layout_10x8.xml" deco_xml="" thumb="cover_8x8.jpg"/>
      <item type="cover" size="10x8^S" sort="0" background_xml="cover_10x8.xml" layout_xml="cover_layout_10x8.xml" deco_xml="" thumb="cover_8x8.jpg"/>
      <item type="page" size="10x8" sort="1" background_xml="page_10x8.xml" layout_xml="page_layout_10x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="10x8" sort="2" background_xml="page_10x8.xml" layout_xml="page_layout_10x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="10x8" sort="3" background_xml="page_10x8.xml" layout_xml="page_layout_10x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="10x8" sort="4" background_xml="page_10x8.xml" layout_xml="page_layout_10x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="10x8" sort="5" background_xml="page_10x8.xml" layout_xml="page_layout_10x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="10x8" sort="6" background_xml="page_10x8.xml" layout_xml="page_layout_10x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="10x8" sort="7" background_xml="page_10x8.xml" layout_xml="page_layout_10x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="10x8" sort="8" background_xml="page_10x8.xml" layout_xml="page_layout_10x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="10x8" sort="9" background_xml="page_10x8.xml" layout_xml="page_layout_10x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
    </product>
    <product>
      <delegate_img hard_cover_img="https://app.photobook.example/download/galrilio_v2/preview/cover_8x8.jpg" soft_cover_img="https://app.photobook.example/download/galrilio_v2/preview/cover_8x8.jpg"/>
      <book_type>galrilio</book_type>
      <book_form>square</book_form>
      <book_size>10x10</book_size>
      <version>1</version>
      <size>1</size>
      <name>Basic</name>
      <book_content>basic</book_content>
      <category_code>basic</category_code>
      <need_img>16</need_img>
      <item type="cover" size="10x10^H" sort="0" background_xml="cover_10x10.xml" layout_xml="cover_layout_10x10.xml" deco_xml="" thumb="cover_8x8.jpg"/>
      <item type="cover" size="10x10^S" sort="0" background_xml="cover_10x10.xml" layout_xml="cover_layout_10x10.xml" deco_xml="" thumb="cover_8x8.jpg"/>
      <item type="page" size="10x10" sort="1" background_xml="page_10x10.xml" layout_xml="page_layout_10x10.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="10x10" sort="2" background_xml="page_10x10.xml" layout_xml="page_layout_10x10.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="10x10" sort="3" background_xml="page_10x10.xml" layout_xml="page_layout_10x10.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="10x10" sort="4" background_xml="page_10x10.xml" layout_xml="page_layout_10x10.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="10x10" sort="5" background_xml="page_10x10.xml" layout_xml="page_layout_10x10.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="10x10" sort="6" background_xml="page_10x10.xml" layout_xml="page_layout_10x10.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="10x10" sort="7" background_xml="page_10x10.xml" layout_xml="page_layout_10x10.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="10x10" sort="8" background_xml="page_10x10.xml" layout_xml="page_layout_10x10.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="10x10" sort="9" background_xml="page_10x10.xml" layout_xml="page_layout_10x10.xml" deco_xml="" thumb="page_8x8.jpg"/>
    </product>
  </galrilio_product_list>
</galrilio>
